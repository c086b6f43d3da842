/*
 * Turns an AkkaHTTPRequestResponse into log content: the constructor copies the holder's fields,
 * and write renders them as one text block holding the request's protocol, URI, method, headers
 * and body, the duration, then the response's protocol, status, encoding, headers, body and the
 * request time. Reading content back from bytes is not supported.
 */
package com.lanbelor.wayfserver.stl;

import akka.http.javadsl.model.HttpHeader;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.Iterator;

public class STLContentAkkaHTTPRequestResponse extends STLContent<AkkaHTTPRequestResponse>{
	
	private HttpRequest request;
	
	private HttpResponse response;

	private long duration;

	private Long requestTime;

	private String requestString;

	private String responseString;
	
	public STLContentAkkaHTTPRequestResponse(AkkaHTTPRequestResponse content,String description)
	{
		super(content,description);
		
		// Values are taken once here, so setter calls on the holder after construction do not
		// change what gets written.
		this.request = content.getRequest();
		this.response = content.getResponse();
		this.duration = content.getDuration();
		this.requestTime = content.getRequestTime();
		this.requestString = content.getRequestString();
		this.responseString = content.getResponseString(); 
	}

	public String add(STL stl,STLLevel level) {
		return super.add(stl, level);
	}
	
	
	protected byte[] write(STL stl) {
		return writeRequestAndResponse();
	}

	/**
	 * Request and response must be non-null here, or the first call on them throws
	 * NullPointerException.
	 */
	private byte[] writeRequestAndResponse(){
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("REQUEST \n\n").append("Protocol ").append(request.protocol().value()).append("\nURI ").append(request.getUri().toString());
		sb.append("\nMethod ").append(request.method().value());
		Iterator<HttpHeader> headersIterator = request.getHeaders().iterator();
		while(headersIterator.hasNext())
		{
			HttpHeader h = headersIterator.next();
			// The client's credentials are not written to the log
			if (h.is("authorization")) {
				sb.append("\n").append(h.name()).append(":***");
				continue;
			}
			// Other headers are written as name, value and the header's full toString form, joined
			// by colons.
			sb.append("\n").append(h.name()).append(":").append(h.value()).append(":").append(h.toString());
		}
		sb.append("\nENTITY\n");
		// The body is appended with no trailing newline, so the Duration label follows on its last
		// line; a null body prints as "null".
		sb.append(this.requestString);
		// Integer division truncates, so a stored 2,500,000 is printed as 2.
		sb.append("Duration ").append(duration / 1000000);
		sb.append("\n\n");
		sb.append("RESPONSE ");
		sb.append("Protocol ").append(response.protocol().value());
		sb.append("\nStatus:").append(response.status().intValue());
		sb.append("\nResponse encoding: ").append(response.encoding());
		Iterator<HttpHeader> responseIterator = response.getHeaders().iterator();
		while(responseIterator.hasNext())
		{
			HttpHeader h = responseIterator.next();
			// Unlike the request loop, response headers are written unmasked.
			sb.append("\n").append(h.name()).append(":").append(h.value()).append(":").append(h.toString());
		}
		sb.append("\nENTITY\n");
		sb.append(this.responseString);
		sb.append("Time ").append(requestTime);

		// getBytes() encodes with the platform default charset.
		return sb.toString().getBytes();
	}
	
	@Override
	public AkkaHTTPRequestResponse read(byte[] bytes) {
		// Always throws, whatever bytes are given.
		throw new IllegalArgumentException("STLContentAkkaHTTPRequestResponse - read not implemented (WHY?)");
	}

	public String getType() {
		return "AkkaHTTPRequestResponse";
	}
}
