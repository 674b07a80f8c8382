/*
 * Minimal HTTP server over raw sockets that gives the installed package file to devices on the
 * local network. start() creates the singleton on first use and runs loop() on a background
 * thread, and loop() hands each accepted connection to serve() on its own thread. serve() reads
 * the request head, then sends the package file or a landing page linking to it, and closes the
 * connection. stop() clears the run flag and closes the listening socket, which makes accept()
 * throw and ends the loop.
 */
package ly.mawrid.miqat;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * يعرض صفحة «تنزيل التطبيق» ويُرسل ملف الـ APK الحالي للأجهزة المتصلة.
 */
public class ApkServer {
    static final int PORT = 8790;
    static ApkServer inst;

    ServerSocket ss;
    /**
     * volatile because start(), stop() and the accept loop read it from different threads.
     */
    volatile boolean run = false;
    final File apk;
    /**
     * Counts package downloads served.
     */
    int hits = 0;

    ApkServer(Context c){
        apk = new File(c.getApplicationInfo().sourceDir);
    }

    /** يُشغّل الخادم (إن لم يكن يعمل) ويُعيد رابط التثبيت. */
    static String start(Context c){
        if(inst == null) inst = new ApkServer(c);
        if(!inst.run){
            inst.run = true;
            new Thread(new Runnable(){ public void run(){ inst.loop(); }}).start();
        }
        // The returned link is the address from ScreenServer.ip() on the fixed port.
        return "http://" + ScreenServer.ip() + ":" + PORT;
    }

    static void stop(){
        if(inst != null){
            inst.run = false;
            try{ if(inst.ss != null) inst.ss.close(); }catch(Exception e){}
        }
    }

    void loop(){
        try{
            ss = new ServerSocket(PORT);
            while(run){
                final Socket s = ss.accept();
                new Thread(new Runnable(){ public void run(){ serve(s); }}).start();
            }
        }catch(Exception e){ run = false; }
    }

    void serve(Socket s){
        try{
            // The 15 s read timeout ends a connection whose client sends nothing.
            s.setSoTimeout(15000);
            InputStream in = s.getInputStream();
            StringBuilder req = new StringBuilder();
            int c; int nl = 0;
            // Reads byte by byte until four consecutive CR/LF bytes, the blank line that ends the
            // head, or until 8000 characters; any body is ignored.
            while((c = in.read()) >= 0 && req.length() < 8000){
                req.append((char)c);
                if(c == '\r' || c == '\n') nl++; else nl = 0;
                if(nl >= 4) break;
            }
            String first = req.toString().split("\r\n")[0];
            // The path is the second word of the request line, e.g. "/a" from "GET /a HTTP/1.1"; a
            // line without a second word falls back to "/".
            String path = first.split(" ").length > 1 ? first.split(" ")[1] : "/";

            OutputStream out = s.getOutputStream();
            // Prefix matching also accepts query strings such as /miqat.apk?x=1; every other path
            // gets the landing page.
            if(path.startsWith("/miqat.apk") || path.startsWith("/Miqat.apk") || path.equals("/a")){
                hits++;
                String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/vnd.android.package-archive\r\n"
                    + "Content-Disposition: attachment; filename=\"Miqat.apk\"\r\n"
                    + "Content-Length: " + apk.length() + "\r\n"
                    + "Connection: close\r\n\r\n";
                out.write(head.getBytes("UTF-8"));
                FileInputStream fis = new FileInputStream(apk);
                // Copies the file in 64 KiB chunks, so it is never held in memory whole.
                byte[] buf = new byte[65536]; int n;
                try{ while((n = fis.read(buf)) > 0) out.write(buf, 0, n); }
                finally{ fis.close(); }
            } else {
                byte[] body = ("<!doctype html><html dir=rtl lang=ar><meta charset=utf-8><meta name=viewport content='width=device-width'>"
                  + "<title>ميقات ليبيا</title><body style='font-family:sans-serif;background:#0b1026;color:#f4efe3;text-align:center;padding:40px'>"
                  + "<h1 style='color:#f6d79a'>ميقات ليبيا</h1>"
                  + "<p>مواقيت الصلاة وشاشة المسجد</p>"
                  + "<p><a href='/miqat.apk' style='display:inline-block;padding:18px 36px;border-radius:14px;"
                  + "background:#f6d79a;color:#0b1026;font-size:24px;text-decoration:none' autofocus>تنزيل التطبيق</a></p>"
                  + "<p style='opacity:.7'>بعد التنزيل افتح الملف ووافق على التثبيت.</p>"
                  + "</body></html>").getBytes("UTF-8");
                String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                  + body.length + "\r\nConnection: close\r\n\r\n";
                out.write(head.getBytes("UTF-8"));
                out.write(body);
            }
            out.flush();
            s.close();
        }catch(Exception e){ try{ s.close(); }catch(Exception x){} }
    }
}
