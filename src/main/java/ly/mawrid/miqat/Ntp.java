/*
 * Estimates how far the device clock is from network time by exchanging 48-byte NTP packets over
 * UDP port 123. one sends a single request and computes its offset and delay, and rd turns a reply
 * timestamp into Unix milliseconds. measure takes two samples per server and keeps the offset of
 * the lowest-delay sample.
 */
package ly.mawrid.miqat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/*
 * Ntp.java — معايرة ساعة الجهاز: نسأل خوادم الزمن عبر NTP (منفذ 123) ونقيس
 * الإزاحة θ = ((T1−T0)+(T2−T3))/2 والتأخير d = (T3−T0)−(T2−T1). نُثبّت اللحظة عند
 * أدنى تأخير.
 */
public class Ntp {
    static final String[] SRV = {"time.google.com","time.cloudflare.com","pool.ntp.org","time.windows.com","time.apple.com"};
    static long rd(byte[] b, int o){
        long sec=0, frac=0; for(int i=0;i<4;i++) sec=(sec<<8)|(b[o+i]&0xff); for(int i=4;i<8;i++) frac=(frac<<8)|(b[o+i]&0xff);
        // NTP seconds count from 1900, so subtracting 2208988800 moves them to the Unix epoch. The
        // 32-bit fraction times 1000, shifted right 32, gives milliseconds; for example, a
        // fraction of 2^31 yields 500.
        return (sec-2208988800L)*1000L + ((frac*1000L)>>>32);
    }
    // عيّنة واحدة: [offset,delay] أو رمي خطأ
    static double[] one(String host) throws Exception {
        DatagramSocket s=new DatagramSocket(); try{
            s.setSoTimeout(3000); InetAddress a=InetAddress.getByName(host);
            byte[] b=new byte[48]; b[0]=0x1B;
            long t0=System.currentTimeMillis(), t0s=t0/1000+2208988800L, t0f=((t0%1000)<<32)/1000;
            for(int i=0;i<4;i++) b[40+i]=(byte)(t0s>>>(24-i*8)); for(int i=0;i<4;i++) b[44+i]=(byte)(t0f>>>(24-i*8));
            long tA=System.nanoTime(); s.send(new DatagramPacket(b,48,a,123));
            // Arrival time is t0 plus the elapsed monotonic time, so a wall-clock change during
            // the exchange does not skew t3.
            byte[] r=new byte[48]; s.receive(new DatagramPacket(r,48)); long t3=t0+(System.nanoTime()-tA)/1000000L;
            long t1=rd(r,32), t2=rd(r,40); int mode=r[0]&7;
            if(mode!=4 && mode!=5) throw new Exception("bad");
            double off=((t1-t0)+(t2-t3))/2.0, del=(t3-t0)-(t2-t1);
            return new double[]{off,del};
        }finally{ s.close(); }
    }
    /** عيّنتان من كل خادم حتى أربع عيّنات ناجحة، ثم إرجاع النتيجة JSON */
    static String measure(){
        JSONObject o=new JSONObject(); double bestDel=1e9, bestOff=0; String bestHost=null; int ok=0;
        for(String host:SRV){
            for(int k=0;k<2;k++){
                try{ double[] r=one(host); ok++; if(r[1]<bestDel){ bestDel=r[1]; bestOff=r[0]; bestHost=host; } }
                catch(Exception ignore){}
            }
            // Successes are counted only after both tries of a host, so if every try succeeds the
            // loop ends after the second server. If every try fails, bestHost stays null and err
            // is reported.
            if(ok>=4) break;
        }
        try{
            if(bestHost==null){ o.put("ok",false); o.put("err","لا اتصال بخوادم الوقت"); }
            else { o.put("ok",true); o.put("off",Math.round(bestOff)); o.put("rtt",Math.round(bestDel)); o.put("srv",bestHost); }
        }catch(Exception e){}
        return o.toString();
    }
}
