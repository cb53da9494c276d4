// Stands in for the ASP.NET SignalR Java client's http.Request: method, URL, headers and body of
// one HTTP request the client sends.
package microsoft.aspnet.signalr.client.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    private final String mMethod;
    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private String mContent;

    public Request(String method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getContent() {
        return mContent;
    }
}
