/*
 * Builds the list of models and routing groups that a gateway configuration JSON can serve at a
 * given time. build collects candidate model names per provider from the provider and account
 * "models" arrays, then asks accountUsable whether a credential can serve each one; accountUsable
 * dispatches on provider id, then protocol, and uses usableKey for key-pool providers. A
 * provider's accessAccountCatalogScoped flag, kept set by preserveAccountScope, limits each
 * account to its own models list. A stored accessCatalogPool value that no longer equals
 * poolFingerprint disables a provider once its accounts or keys change. Routing groups are added
 * last, and only when one of their targets is an available model.
 */
package com.ralvevio.allin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resolves which provider models and routing groups the gateway configuration can currently serve. */
final class GatewayAccessCatalog {
  /**
   * Supplies the zcode gift summary for a session's jwt and device; build tolerates a null
   * snapshot or a null result and treats both as no gifts.
   */
  interface GiftSnapshot { JSONObject get(String jwt, String device); }

  private static boolean present(JSONObject a, String field) { return !a.optString(field, "").trim().isEmpty(); }
  /**
   * A null account is never enabled, while a missing "enabled" field counts as enabled.
   */
  private static boolean enabled(JSONObject a) { return a != null && a.optBoolean("enabled", true); }
  /**
   * Also rejects accounts with "off": true or a status of "off" in any letter case.
   */
  private static boolean qoderEnabled(JSONObject a) { return enabled(a) && !a.optBoolean("off", false) && !"off".equalsIgnoreCase(a.optString("status", "")); }

  private static boolean contains(JSONArray a, String v) { for (int i=0;a!=null&&i<a.length();i++) if (v.equals(a.optString(i,""))) return true; return false; }
  /**
   * True as soon as any account carries a "models" array, even an empty one, which switches the
   * provider to per-account model scoping.
   */
  static boolean hasAccountCatalog(JSONArray accounts) {
    for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject a = accounts.optJSONObject(i); if (a!=null&&a.optJSONArray("models")!=null) return true; }
    return false;
  }
  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
   */
  private static String fingerprint(String value) {
    try { byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder out=new StringBuilder(); for (byte b:bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }
  /**
   * Id-like fields win over credentials, and their hash includes the field name, so the same value
   * under "id" and "uid" yields different identities; credential hashes omit the field name, so a
   * token equal to an apiKey collapses to one identity.
   */
  private static String accountIdentity(JSONObject a) {
    for (String f:new String[]{"id","accountId","account_id","uid","userId","user_id"}) { String v=a.optString(f,"").trim(); if (!v.isEmpty()) return "id:"+fingerprint(f+"\0"+v); }
    for (String f:new String[]{"refresh","refreshToken","token","access","jwt","apiKey","key"}) { String v=a.optString(f,"").trim(); if (!v.isEmpty()) return "credential:"+fingerprint(v); }
    return "unidentified";
  }

  /**
   * The identities go into a TreeSet, so the result ignores the order of accounts and keys and
   * counts duplicates once; for example, keys ["a","b"] and ["b","a"] give the same "v2:"
   * fingerprint. A key equal to an account's token, access, apiKey or key field is recorded as
   * that account rather than as a separate key.
   */
  static String poolFingerprint(JSONObject p) {
    TreeSet<String> identities=new TreeSet<>(); JSONArray accounts=p.optJSONArray("accounts"); JSONArray keys=p.optJSONArray("keys");
    for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject a=accounts.optJSONObject(i); if (a!=null) identities.add("account:"+accountIdentity(a)); }
    for (int i=0;keys!=null&&i<keys.length();i++) { Object item=keys.opt(i); String key=item instanceof String ? (String)item : item instanceof JSONObject ? ((JSONObject)item).optString("key","") : ""; key=key.trim(); if (key.isEmpty()) continue; String owner=null; for (int j=0;accounts!=null&&j<accounts.length();j++) { JSONObject a=accounts.optJSONObject(j); if (a!=null) for (String f:new String[]{"token","access","apiKey","key"}) { if (key.equals(a.optString(f,""))) { owner=accountIdentity(a); break; } } if (owner!=null) break; } identities.add((owner==null?"key:"+fingerprint(key):"account:"+owner)); }
    StringBuilder input=new StringBuilder("pool-v2\0").append(p.optString("id","")).append('\0');
    for (String identity:identities) input.append(identity).append('\0');
    return "v2:"+fingerprint(input.toString());
  }
  /**
   * Only ever sets the flag, never clears it, so a provider stays scoped if it or the same-id
   * provider in oldConfig was scoped or had an account catalog. oldConfig may be null; newConfig
   * is changed in place.
   */
  static void preserveAccountScope(JSONObject oldConfig, JSONObject newConfig) throws JSONException {
    JSONArray old=oldConfig==null?null:oldConfig.optJSONArray("providers"), next=newConfig.optJSONArray("providers");
    for (int i=0;next!=null&&i<next.length();i++) { JSONObject p=next.optJSONObject(i); if (p==null) continue; boolean scoped=p.optBoolean("accessAccountCatalogScoped",false)||hasAccountCatalog(p.optJSONArray("accounts")); for (int j=0;old!=null&&j<old.length();j++) { JSONObject prior=old.optJSONObject(j); if (prior!=null&&p.optString("id").equals(prior.optString("id"))) scoped|=prior.optBoolean("accessAccountCatalogScoped",false)||hasAccountCatalog(prior.optJSONArray("accounts")); } if (scoped) p.put("accessAccountCatalogScoped",true); }
  }
  private static boolean supportsAccountModel(JSONObject a, String model, boolean scoped) { return !scoped || contains(a.optJSONArray("models"), model); }
  /**
   * An enabled account that lists the model makes a matched key usable. A key whose secret equals
   * no account's token or access is usable only when the provider is unscoped. Example: in a
   * scoped provider, a key owned by an account whose models lack "m" is rejected, and an unowned
   * key is also rejected.
   */
  private static boolean usableKey(JSONObject p, String model) {
    JSONArray keys=p.optJSONArray("keys"), accounts=p.optJSONArray("accounts"); boolean scoped=p.optBoolean("accessAccountCatalogScoped",false)||hasAccountCatalog(accounts);
    for (CommercialKeyPool.Credential c:CommercialKeyPool.list(keys)) { boolean matched=false, active=false; for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject a=accounts.optJSONObject(i); if (a!=null&&(c.secret().equals(a.optString("token",""))||c.secret().equals(a.optString("access","")))) { matched=true; if (enabled(a)&&supportsAccountModel(a,model,scoped)) active=true; } } if (!matched && !scoped || active) return true; }
    return false;
  }
  /**
   * A null account fails the qoderEnabled check; an expiresAt of zero or less means the token
   * never expires.
   */
  static boolean loomyAccountUsable(JSONObject account, String model, boolean scoped, long now) {
    return qoderEnabled(account) && present(account,"token") && (account.optLong("expiresAt",0)<=0 || account.optLong("expiresAt",0)>now) && supportsAccountModel(account,model,scoped);
  }
  private static boolean accountUsable(JSONObject p, String model, long now) {
    String id=p.optString("id"), protocol=p.optString("protocol","openai");
    // A stale stored pool fingerprint makes every model of the provider unusable until it is
    // recomputed.
    if (p.has("accessCatalogPool") && !p.optString("accessCatalogPool").equals(poolFingerprint(p))) return false;
    JSONArray accounts=p.optJSONArray("accounts");
    // Raccoon accounts serve with their access token.
    if ("raccoon".equals(id)) { for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject a=accounts.optJSONObject(i); if (enabled(a)&&(present(a,"access")||present(a,"token"))) return true; } return false; }
    if ("loomy".equals(id)) { boolean scoped=p.optBoolean("accessAccountCatalogScoped",false)||hasAccountCatalog(accounts); for (int i=0;accounts!=null&&i<accounts.length();i++) if (loomyAccountUsable(accounts.optJSONObject(i),model,scoped,now)) return true; return false; }
    // The account's model list falls back to the provider's only for a qoder_cn provider with a
    // single account that has no list; the modelMeta fallback also needs that account to lack its
    // own modelMeta. qoder_cn additionally needs meta.key equal to the model and an unexpired
    // account, while trae-cn rejects entries that carry "base".
    if ("trae-cn".equals(id) || "qoder_cn".equals(id)) { for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject a=accounts.optJSONObject(i); if (qoderEnabled(a)&&present(a,"id")&&present(a,"token")) { JSONArray models=a.optJSONArray("models"); if ("qoder_cn".equals(id) && accounts.length()==1 && models==null) models=p.optJSONArray("models"); if (!contains(models,model)) continue; JSONObject all=a.optJSONObject("modelMeta"); if ("qoder_cn".equals(id) && a.optJSONArray("models")==null && all==null && accounts.length()==1) all=p.optJSONObject("modelMeta"); JSONObject meta=all==null?null:all.optJSONObject(model); if (meta!=null && (!"qoder_cn".equals(id) || model.equals(meta.optString("key","")) && (a.optLong("expiresAt",0)<=0||a.optLong("expiresAt",0)>now)) && (!"trae-cn".equals(id) || !meta.has("base"))) return true; } } return false; }
    if ("deepseek-web".equals(protocol) && !Arrays.asList(DeepSeekWeb.MODELS).contains(model)) return false;
    // Providers whose protocol is none of the account-based ones listed here are judged only by
    // their key pool.
    if (!"deepseek-web".equals(protocol) && !"qoder".equals(protocol) && !"catpaw".equals(protocol) && !"antigravity".equals(protocol) && !"copilot".equals(protocol) && !"minimax".equals(protocol) && !"cline".equals(protocol)) return usableKey(p,model);
    // deepseek-web accepts an access or token, copilot and minimax accept a refresh or token, and
    // qoder, catpaw, antigravity and cline need a token.
    for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject a=accounts.optJSONObject(i); if (!enabled(a)) continue; boolean scoped=p.optBoolean("accessAccountCatalogScoped",false)||hasAccountCatalog(accounts); if (!supportsAccountModel(a,model,scoped)) continue; if ("deepseek-web".equals(protocol) && (present(a,"access")||present(a,"token"))) return true; if (("copilot".equals(protocol)||"minimax".equals(protocol)) && (present(a,"refresh")||present(a,"token"))) return true; if (!"deepseek-web".equals(protocol) && !"copilot".equals(protocol) && !"minimax".equals(protocol) && present(a,"token")) return true; }
    // cline is the only account protocol that falls back to the key pool when no account
    // qualifies.
    return "cline".equals(protocol) && usableKey(p,model);
  }
  static JSONObject build(JSONObject cfg, long now, GatewayAccessCatalog.GiftSnapshot gift) throws JSONException {
    // The whitelist applies only when exposed.enabled is true and matches full ids such as
    // "provider/model" or "group/id".
    JSONObject exposed=cfg.optJSONObject("exposed"); boolean filtered=exposed!=null&&exposed.optBoolean("enabled",false); JSONArray whitelist=exposed==null?null:exposed.optJSONArray("items");
    LinkedHashMap<String,JSONObject> available=new LinkedHashMap<>();
    // Counts zcode gift-only sessions whose gift summary was unavailable, reported as
    // unconfirmedCatalogs.
    int unknown=0; JSONArray providers=cfg.optJSONArray("providers");
    // Skips disabled, placeholder-status and id-less providers; candidates keep first-seen order
    // with trimmed duplicates removed. For zcode, the first enabled account with a jwt supplies
    // the session, and an empty plan makes it gift-only.
    for (int i=0;providers!=null&&i<providers.length();i++) { JSONObject p=providers.optJSONObject(i); if (!enabled(p) || "placeholder".equalsIgnoreCase(p.optString("status","").trim())) continue; String id=p.optString("id",""); if (id.isEmpty()) continue; Set<String> candidates=new LinkedHashSet<>(); JSONArray models=p.optJSONArray("models"); for (int j=0;models!=null&&j<models.length();j++) { String m=models.optString(j,"").trim(); if (!m.isEmpty()) candidates.add(m); } JSONArray as=p.optJSONArray("accounts"); for (int j=0;as!=null&&j<as.length();j++) { JSONObject a=as.optJSONObject(j); if (enabled(a)) { JSONArray am=a.optJSONArray("models"); for (int k=0;am!=null&&k<am.length();k++) { String m=am.optString(k,"").trim(); if(!m.isEmpty()) candidates.add(m); } } } Set<String> gifts=new HashSet<>(); boolean giftOnly=false; if ("zcode".equals(id)) { JSONObject session=null; for (int j=0;as!=null&&j<as.length();j++) { JSONObject a=as.optJSONObject(j); if (enabled(a)&&present(a,"jwt")) { session=a; break; } } if (session!=null) { JSONObject summary=gift==null?null:gift.get(session.optString("jwt"), session.optString("device","")); gifts.addAll(ZCodeGift.allowedModels(summary)); candidates.addAll(gifts); giftOnly=session.optString("plan","").isEmpty(); if (giftOnly&&summary==null) unknown++; } }
      // For zcode, gift models are always usable and other candidates only when the session is not
      // gift-only and accountUsable agrees; every other provider depends on accountUsable alone.
      for (String m:candidates) { boolean usable=!"zcode".equals(id)||gifts.contains(m)||(!giftOnly&&accountUsable(p,m,now)); if (!"zcode".equals(id)) usable=accountUsable(p,m,now); if (!usable) continue; String full=id+"/"+m; available.put(full,new JSONObject().put("id",full).put("name",m).put("provider",id).put("providerName",p.optString("name",id)).put("kind","model")); }
    }
    JSONArray result=new JSONArray(); for (Map.Entry<String,JSONObject> e:available.entrySet()) if (!filtered||contains(whitelist,e.getKey())) result.put(e.getValue());
    JSONObject routing=cfg.optJSONObject("routing"); JSONArray groups=cfg.optJSONArray("groups");
    // Group liveness is checked against all available models, not the whitelist-filtered list. A
    // non-manual strategy (default "order") needs any available target, while "manual" needs a
    // non-empty pick that is both a listed target and available.
    if (routing!=null&&routing.optBoolean("groupsEnabled",false)) for (int i=0;groups!=null&&i<groups.length();i++) { JSONObject g=groups.optJSONObject(i); if(g==null||!g.optBoolean("enabled",true)) continue; String id=g.optString("id",""); if(id.isEmpty()) continue; String full="group/"+id; if (filtered&&!contains(whitelist,full)) continue; JSONArray targets=g.optJSONArray("targets"); boolean live=false; if(!"manual".equals(g.optString("strategy","order"))) { for (int j=0;targets!=null&&j<targets.length();j++) if (available.containsKey(targets.optString(j,""))) { live=true; break; } } else { String pick=g.optString("pick",""); live=!pick.isEmpty()&&contains(targets,pick)&&available.containsKey(pick); } if (live) result.put(new JSONObject().put("id",full).put("name",g.optString("name",id)).put("provider","group").put("providerName","路由组").put("kind","group")); }
    return new JSONObject().put("ok",true).put("models",result).put("observedAt",now).put("unconfirmedCatalogs",unknown);
  }
}
