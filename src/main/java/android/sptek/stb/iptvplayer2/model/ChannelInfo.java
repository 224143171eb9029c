/*
 * Holds one channel's settings as a serializable bean whose fields are filled through setters and
 * read back through getters. Instances sort by channel number through compareTo. getChannelUri
 * packs the address, ports and a subset of the numeric fields into a single skbiptv URI string,
 * and toString dumps every field for logging.
 */
package android.sptek.stb.iptvplayer2.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Natural order looks only at ch, so two channels with the same ch compare as equal even when
 * every other field differs; equals is not overridden to match.
 */
public class ChannelInfo implements Comparable<ChannelInfo>, Serializable {

    private int sid;
    /**
     * The sort key, also exposed through getChannelNum and sent as the ch query value of the URI.
     */
    private int ch;
    private String cname;
    private String ip;
    private int port;
    private int vpid;
    private int apid;
    private int apid2;
    private int ppid;
    private int vst;
    private int ast;
    private int ast2;
    private int res;
    private int pay;
    private int sample;
    private int rating;
    private String image;
    private String product;
    private int ca_id;
    private int ca_pid;
    private int localAreaCode;
    private int v_codec;
    private int a_codec;

    @Override
    public String toString() {
        // Lists all fields; unset String fields print as "null", unset ints as 0.
        return "cname : " + cname + ", ch : " + ch + ", sid : " + sid + ", ip : " + ip + ", port : " + port
                + ", vpid : " + vpid + ", apid : " + apid + ", apid2 : " + apid2 + ", ppid : " + ppid + ", vst : " + vst + ", ast : " + ast
                + ", ast2 : " + ast2 + ", res : " + res + ", pay : " + pay + ", sample : " + sample + ", rating : " + rating + ", image : " + image
                + ", product : " + product + ", ca_id : " + ca_id + ", ca_pid : " + ca_pid + ", localAreaCode : " + localAreaCode
                + ", v_codec : " + v_codec + ", a_codec : " + a_codec;

    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getCh() {
        return ch;
    }

    public void setCh(int ch) {
        this.ch = ch;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getVpid() {
        return vpid;
    }

    public void setVpid(int vpid) {
        this.vpid = vpid;
    }

    public int getApid() {
        return apid;
    }

    public void setApid(int apid) {
        this.apid = apid;
    }

    public int getApid2() {
        return apid2;
    }

    public void setApid2(int apid2) {
        this.apid2 = apid2;
    }

    public int getPpid() {
        return ppid;
    }

    public void setPpid(int ppid) {
        this.ppid = ppid;
    }

    public int getVst() {
        return vst;
    }

    public void setVst(int vst) {
        this.vst = vst;
    }

    public int getAst() {
        return ast;
    }

    public void setAst(int ast) {
        this.ast = ast;
    }

    public int getAst2() {
        return ast2;
    }

    public void setAst2(int ast2) {
        this.ast2 = ast2;
    }

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }

    public int getPay() {
        return pay;
    }

    public void setPay(int pay) {
        this.pay = pay;
    }

    public int getSample() {
        return sample;
    }

    public void setSample(int sample) {
        this.sample = sample;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getCa_id() {
        return ca_id;
    }

    public void setCa_id(int ca_id) {
        this.ca_id = ca_id;
    }

    public int getCa_pid() {
        return ca_pid;
    }

    public void setCa_pid(int ca_pid) {
        this.ca_pid = ca_pid;
    }

    public int getLocalAreaCode() {
        return localAreaCode;
    }

    public void setLocalAreaCode(int localAreaCode) {
        this.localAreaCode = localAreaCode;
    }

    public int getV_codec() {
        return v_codec;
    }

    public void setV_codec(int v_codec) {
        this.v_codec = v_codec;
    }

    public int getA_codec() {
        return a_codec;
    }

    public void setA_codec(int a_codec) {
        this.a_codec = a_codec;
    }

    @Override
    public int compareTo(ChannelInfo channelVO) {
        // Compares explicitly instead of subtracting, so extreme ch values cannot overflow into a
        // wrong sign; for example ch 7 against ch 11 returns -1, so sorting puts channel 7 first.
        if (ch > channelVO.getCh()) {
            return 1;
        } else if (ch < channelVO.getCh()) {
            return -1;
        } else {
            return 0;
        }
    }

    public String getChannelUri() {
        String baseUri = "skbiptv://%s:%d?ch=%d&ci=%d&cp=%d&pp=%d&vp=%d&vc=%d&ap=%d&ac=%d&ap1=%d&ac1=%d";
        return String.format(Locale.KOREA, baseUri, ip, port, ch, ca_id, ca_pid, ppid, vpid, vst, apid, ast, apid2, ast2);
    }

    /**
     * Same value as getCh, offered under a second name.
     */
    public int getChannelNum() {
        return ch;
    }

    /**
     * Same value as getCname, offered under a second name.
     */
    public String getChannelName() {
        return cname;
    }
}
