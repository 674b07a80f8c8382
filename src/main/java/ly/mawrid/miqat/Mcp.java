/*
 * Sends one JSON-RPC request as an HTTP POST to the MCP endpoint and returns the reply wrapped as
 * a JSON string. Any HTTP answer gives ok, status, content type and raw body, and an exception
 * gives ok false with err. The session id lives in a static field that every call shares, so each
 * request reuses whatever session the last response set.
 */
package ly.mawrid.miqat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/*
 * Mcp.java — عميل MCP يتكلّم Streamable-HTTP مع خادم المكتبة الشاملة،
 * ويُعيد {ok,status,ct,body} أو {ok,err} عند الخطأ.
 */
public class Mcp {
    static final String ENDPOINT = "https://mcp.shamela.ws";
    static String session = null;

    static String call(String req){
        JSONObject out = new JSONObject(); HttpURLConnection c = null;
        try{
            JSONObject q = new JSONObject(req);
            // The request is parsed only to read its method. An initialize call clears the stored
            // id so no old session header is sent, and malformed JSON lands in the catch.
            if ("initialize".equals(q.optString("method"))) session = null; // جلسة جديدة عند الإقلاع
            c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(45000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type","application/json");
            c.setRequestProperty("Accept","application/json, text/event-stream");
            c.setRequestProperty("MCP-Protocol-Version","2025-06-18");
            c.setRequestProperty("User-Agent","MiqatLibya/1.20");
            if (session != null) c.setRequestProperty("Mcp-Session-Id", session);
            OutputStream os = c.getOutputStream(); os.write(req.getBytes("UTF-8")); os.close();
            int status = c.getResponseCode();
            // A session id in any response, even an error response, replaces the stored one.
            String sid = c.getHeaderField("Mcp-Session-Id"); if (sid != null) session = sid;
            InputStream is = (status>=400) ? c.getErrorStream() : c.getInputStream();
            String ct = c.getContentType();
            StringBuilder sb = new StringBuilder();
            if (is != null){
                BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                char[] buf = new char[8192]; int n;
                // Reading stops once more than 4,000,000 chars are collected, so a longer body
                // comes back cut short. Event-stream text is returned unparsed.
                while ((n = r.read(buf)) > 0){ sb.append(buf,0,n); if (sb.length()>4000000) break; }
                r.close();
            }
            out.put("ok", status<400); out.put("status", status);
            out.put("ct", ct==null?"":ct); out.put("body", sb.toString());
        }catch(Exception e){
            try{ out.put("ok", false); out.put("err", String.valueOf(e)); }catch(Exception i){}
        }finally{ if (c != null) c.disconnect(); }
        return out.toString();
    }
}
