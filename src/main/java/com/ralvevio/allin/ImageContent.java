/*
 * Validates image content and converts it between a chat-style image_url part and an
 * Anthropic-style image block with a base64 or url source. Every entry point rejects unexpected
 * JSON fields through keys, and every URL passes through validateUrl, so both directions accept
 * the same data URIs and http(s) URLs. projectNative keeps only the recognized source fields and
 * then hands the block to fromAnthropic. needsNative reports whether a block holds anything beyond
 * that shape.
 */
package com.ralvevio.allin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class ImageContent {
    static final class InvalidImage extends IllegalArgumentException {
        InvalidImage(String m){super(m);} }
    private ImageContent() {}
    /**
     * Throws on the first key of o that is not in allowed. An empty allowed list rejects any
     * object that has keys.
     */
    static void keys(JSONObject o,String... allowed){
    for(Iterator<String>i=o.keys();i.hasNext();){String k=i.next();boolean ok=false;for(String a:allowed)if(a.equals(k))ok=true;if(!ok)throw new InvalidImage("Unsupported image/content field");}
    }
    static void validateUrl(String url){
        if(url==null||url.isEmpty())throw new InvalidImage("Image URL is required");
        // The mime type is the text between the five-character data: prefix and the
        // seven-character ;base64 suffix.
        if(url.startsWith("data:")){
            int comma=url.indexOf(',');if(comma<0)throw new InvalidImage("Invalid image data URI");
            String meta=url.substring(5,comma);if(!meta.endsWith(";base64"))throw new InvalidImage("Image data URI requires base64");
            String mime=meta.substring(0,meta.length()-7);if(!mime.startsWith("image/")||mime.length()==6)throw new InvalidImage("Image MIME required");
            // Subtype characters start after the six-character image/ prefix, so a parameter such
            // as ;charset fails here.
            for(int i=6;i<mime.length();i++){
                char c=mime.charAt(i);
                boolean ok=(c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||"!#$&^_.+-".indexOf(c)>=0;
                if(!ok)throw new InvalidImage("Invalid image MIME");
            }
            // The payload must be non-empty and made of whole four-character base64 groups.
            int len=url.length()-comma-1;if(len==0||len%4!=0)throw new InvalidImage("Invalid image base64");
            int pad=0;
            // Padding may appear only in the last two positions and at most twice, and only more
            // padding may follow it.
            for(int i=comma+1;i<url.length();i++){char c=url.charAt(i);if(c=='='){pad++;if(pad>2||i<url.length()-2)throw new InvalidImage("Invalid image base64");}
                else if(pad>0||!((c>='A'&&c<='Z')||(c>='a'&&c<='z')||(c>='0'&&c<='9')||c=='+'||c=='/'))throw new InvalidImage("Invalid image base64");}
            // The last data character must have no leftover bits: its low four bits must be zero
            // with two pads, and its low two bits with one pad. Example: QQ== gives Q=16, and
            // 16&15=0, so it is accepted; QR== gives R=17 and is rejected.
            if(pad>0){char c=url.charAt(url.length()-pad-1);int x=c>='A'&&c<='Z'?c-'A':c>='a'&&c<='z'?c-'a'+26:c>='0'&&c<='9'?c-'0'+52:c=='+'?62:63;if(pad==2&&(x&15)!=0||pad==1&&(x&3)!=0)throw new InvalidImage("Invalid image base64 padding");}
            return;
        }
        // Encoded CR or LF is refused in either case before parsing. The URI must then be
        // hierarchical http or https with a host, no userinfo, no fragment, a port of at most
        // 65535, and an authority that does not end in a bare colon.
        try{String raw=url.toLowerCase(Locale.ROOT);if(raw.contains("%0d")||raw.contains("%0a"))throw new InvalidImage("Invalid image HTTP URL");URI u=new URI(url);String s=u.getScheme();if(!("http".equalsIgnoreCase(s)||"https".equalsIgnoreCase(s))||u.isOpaque()||u.getHost()==null||u.getHost().isEmpty()||u.getRawUserInfo()!=null||u.getRawFragment()!=null||u.getPort()>65535||u.getRawAuthority()==null||u.getRawAuthority().endsWith(":"))throw new InvalidImage("Invalid image HTTP URL");
        }catch(URISyntaxException e){throw new InvalidImage("Invalid image HTTP URL");}
    }
    static String chatUrl(JSONObject part,boolean anthropic){
        keys(part,"type","image_url");Object v=part.opt("image_url");String url;
        // For the Anthropic direction only detail auto is accepted, because the block that
        // toAnthropic builds has no field for detail.
        if(v instanceof String)url=(String)v;else if(v instanceof JSONObject){JSONObject o=(JSONObject)v;keys(o,"url","detail");if(!(o.opt("url")instanceof String))throw new InvalidImage("Image URL is required");url=(String)o.opt("url");if(o.has("detail")){Object d=o.opt("detail");if(!(d instanceof String)||!Arrays.asList("auto","low","high").contains(d))throw new InvalidImage("Invalid image detail");if(anthropic&&!"auto".equals(d))throw new InvalidImage("Image detail cannot be represented by Anthropic");}}else throw new InvalidImage("Image URL is required");
        validateUrl(url);return url;
    }
    static JSONObject toAnthropic(JSONObject part)throws Exception{
        // chatUrl has already validated the data URI, so slicing needs no recheck. Example: for
        // data:image/png;base64,AAAA the comma is at 21, so media_type is
        // substring(5,14)=image/png.
        String url=chatUrl(part,true);JSONObject source=new JSONObject();if(url.startsWith("data:")){int c=url.indexOf(',');source.put("type","base64").put("media_type",url.substring(5,c-7)).put("data",url.substring(c+1));}else source.put("type","url").put("url",url);
        return new JSONObject().put("type","image").put("source",source);
    }
    /**
     * Returns false only for a block with just type and source whose source is a plain base64 or
     * url shape. Field values are not checked.
     */
    static boolean needsNative(JSONObject block){try{keys(block,"type","source");JSONObject s=block.optJSONObject("source");if(s==null)return true;String t=s.optString("type");if("base64".equals(t))keys(s,"type","media_type","data");else if("url".equals(t))keys(s,"type","url");else return true;return false;}catch(IllegalArgumentException e){return true;}}
    /**
     * An unknown source type becomes a text placeholder. A known type is rebuilt from its expected
     * fields only and then validated.
     */
    static JSONObject projectNative(JSONObject block)throws Exception{JSONObject s=block.optJSONObject("source");if(s==null)throw new InvalidImage("Image source required");String t=s.optString("type");if(!"base64".equals(t)&&!"url".equals(t))return new JSONObject().put("type","text").put("text","[Native image omitted from projection]");JSONObject clean=new JSONObject().put("type","image");JSONObject out=new JSONObject().put("type",t);if("base64".equals(t)){if(!(s.opt("media_type")instanceof String)||!(s.opt("data")instanceof String))throw new InvalidImage("Image media type and data required");out.put("media_type",s.get("media_type")).put("data",s.get("data"));}else{if(!(s.opt("url")instanceof String))throw new InvalidImage("Image URL required");out.put("url",s.get("url"));}return fromAnthropic(clean.put("source",out));}
    static JSONObject fromAnthropic(JSONObject block)throws Exception{
        keys(block,"type","source");JSONObject s=block.optJSONObject("source");if(s==null)throw new InvalidImage("Image source required");String t=s.optString("type");String url;
        // The data URI is rebuilt here, so validateUrl also requires that media_type names an
        // image type.
        if("base64".equals(t)){keys(s,"type","media_type","data");if(!(s.opt("media_type")instanceof String)||!(s.opt("data")instanceof String))throw new InvalidImage("Image media type and data required");url="data:"+s.getString("media_type")+";base64,"+s.getString("data");}
        else if("url".equals(t)){keys(s,"type","url");if(!(s.opt("url")instanceof String))throw new InvalidImage("Image URL required");url=s.getString("url");if(url.startsWith("data:"))throw new InvalidImage("URL source requires HTTP URL");}else throw new InvalidImage("Unsupported image source");
        // A url source that holds a data: URI was refused above, so inline data enters only
        // through the base64 branch.
        validateUrl(url);return new JSONObject().put("type","image_url").put("image_url",new JSONObject().put("url",url));
    }
}
