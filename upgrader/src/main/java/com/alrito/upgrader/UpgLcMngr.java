/*
 * Manages an encrypted licence file under a Tomcat folder and talks to a licensing server over
 * HTTP GET. The constructor reads the file into a JSON config, from which invalid(), noLicence()
 * and the getters answer. installKey and installToken load that same config, change entries and
 * write it back encrypted. Keys are encrypted strings; splitPWD decrypts them and splits them into
 * positional fields, which the static accessors pick out.
 */
package com.alrito.upgrader;

import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Pattern;

public class UpgLcMngr {

    private static final String NLM_SERVER = "https://crm.licensing.example";

    private static final String ALRITO_NLM_SERVER = "https://www.licensing.example";

    // Key used to encrypt the licence file and the licence keys
    public static String p = "CHANGE_ME_ENCRYPTION_KEY";

    /**
     * Decrypted JSON from the licence file; it stays null when the file is missing or cannot be
     * read, decrypted or parsed.
     */
    private JsonObject config;

    private String invalidReasonText;

    private String serverTokenValue;

    /**
     * A missing or unreadable file leaves every field null, so noLicence() and invalid() then
     * report true.
     */
    public UpgLcMngr(String tomcatFolder) {
        File ncFile = getNcFile(tomcatFolder);
        if (!ncFile.exists()) {
            return;
        }
        try {
            // Only the first line of the file is used; an empty file yields "" before decryption.
            String s = Files.readAllLines(ncFile.toPath(), StandardCharsets.UTF_8).stream().findFirst().orElse("");
            s = CryptoUtils.decrypt(s, p);
            config = (JsonObject) Jsoner.deserialize(s);
            serverTokenValue = (String) config.get("st");
            invalidReasonText = (String) config.get("sr");
        } catch (Exception e) {
            return;
        }
    }

    private static File getNcFile(String tomcatFolder) {
        return new File(new File(tomcatFolder), "lib/nc.jars");
    }

    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null argument into the literal text "null" rather than
            // failing.
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public static String checkKey(String s) {
        // The "\\A" delimiter makes the whole response body a single token. An empty body returns
        // "" and an I/O failure returns "invalid - EXCPTN".
        try (Scanner sc = new Scanner(new URL(fetchNlmServer() + "/nlm/nlm?operation=validatekey&key=" + encodeParam(s)).openStream(), "UTF-8")
                .useDelimiter("\\A")) {
            return sc.hasNext() ? sc.next().trim() : "";
        } catch (IOException e) {
            if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm")))
                e.printStackTrace();
            return "invalid - EXCPTN";
        }
    }

    public static String fetchNlmServer() {
        // The localhost property is checked first, so it wins when both properties are "true".
        if ("true".equalsIgnoreCase(System.getProperty("use-local-host-for-nlm")))
            return "http://localhost:7575";
        if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm")))
            return ALRITO_NLM_SERVER;
        return NLM_SERVER;
    }

    public static String requestKey(String s, String ss, String ioru) {
        if (ss == null)
            ss = "";
        // ioru is not null-guarded, so a null value is sent as "null" by encodeParam.
        String url = fetchNlmServer() + "/nlm/nlm?operation=externalrequestkey&cst=" + encodeParam(s) + "&ss=" + encodeParam(ss) + "&ioru=" + encodeParam(ioru);
        try (Scanner sc = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            // Unlike checkKey, an empty body here yields an "invalid - " message instead of "".
            return sc.hasNext() ? sc.next().trim() : "invalid - server did not respond correctly";
        } catch (IOException e) {
            if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm")))
                e.printStackTrace();
            return "invalid - EXCPTN";
        }
    }

    public static String tryFetchKey(String s) {
        try (Scanner sc = new Scanner(new URL(fetchNlmServer() + "/nlm/nlm?operation=fetchkey&keyid=" + encodeParam(s)).openStream(), "UTF-8")
                .useDelimiter("\\A")) {
            return sc.hasNext() ? sc.next().trim() : "";
        } catch (IOException e) {
            if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm")))
                e.printStackTrace();
            return "invalid - EXCPTN";
        }
    }

    /**
     * Existing config entries are kept. The key is decrypted once per accessor call, and an
     * undecryptable key makes each of these values null.
     */
    public static void installKey(String tomcatFolder, String key) throws IOException {
        UpgLcMngr mngr = new UpgLcMngr(tomcatFolder);
        if (mngr.config == null)
            mngr.config = new JsonObject();
        if (CryptoUtils.isNotEmptyOrNull(subServer(key)))
            mngr.config.put("ss", subServer(key));
        else
            mngr.config.remove("ss");
        // "rid" and "st" both receive the server token; "st" is what the constructor later reads
        // back.
        mngr.config.put("rid", serverToken(key));
        mngr.config.put("st", serverToken(key));
        mngr.config.put("nt", currentToken(key));
        mngr.config.put("cn", customerName(key));

        String s = Jsoner.serialize(mngr.config);
        Files.write(getNcFile(tomcatFolder).toPath(), CryptoUtils.encrypt(s, p).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only "nt" is replaced; all other stored entries stay as read.
     */
    public static void installToken(String tomcatFolder, String serialKey) throws IOException {
        UpgLcMngr mngr = new UpgLcMngr(tomcatFolder);
        if (mngr.config == null)
            mngr.config = new JsonObject();
        mngr.config.put("nt", serialKey);

        String s = Jsoner.serialize(mngr.config);
        Files.write(getNcFile(tomcatFolder).toPath(), CryptoUtils.encrypt(s, p).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Both an empty body and an I/O failure return "", so callers cannot tell them apart.
     */
    public static String fetchSubServers(String customerName) {
        String s;
        String url = fetchNlmServer() + "/nlm/nlm?operation=fetchsubservers&cst=" + encodeParam(customerName);
        try (Scanner sc = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            s = sc.hasNext() ? sc.next().trim() : "";
        } catch (IOException e) {
            s = "";
        }
        return s;
    }

    /**
     * Reports true when there is no server token or when a non-empty reason ("sr") was stored.
     */
    public boolean invalid() {
        if (noLicence())
            return true;
        if (invalidReasonText != null && !invalidReasonText.isEmpty())
            return true;
        return false;
    }

    public boolean noLicence() { return serverTokenValue == null || serverTokenValue.isEmpty(); }

    public String invalidReason() { return invalidReasonText; }

    public String getServerToken() { return serverTokenValue; }

    /**
     * Key fields by position: 0 server token, 1 customer name, 2 current token, 3 sub-server.
     */
    public static String serverToken(String s) {
        String[] ss = splitPWD(s);
        if (ss == null || ss.length < 2)
            return null;
        return ss[0];
    }

    public static String customerName(String s) {
        String[] ss = splitPWD(s);
        if (ss == null || ss.length < 2)
            return null;
        return ss[1];
    }

    public static String currentToken(String s) {
        String[] ss = splitPWD(s);
        if (ss == null || ss.length < 3)
            return null;
        return ss[2];
    }

    public static String subServer(String s) {
        String[] ss = splitPWD(s);
        if (ss == null || ss.length < 4)
            return null;
        return ss[3];
    }

    /**
     * Pattern.quote is needed because "$" is a regex anchor. For example, "A@#@$B" gives
     * ["A","B"], so serverToken is "A" and currentToken is null. Because String.split drops
     * trailing empty strings, "A@#@$B@#@$" also yields only two fields.
     */
    public static String[] splitPWD(String s) {
        try {
            String decrypted = CryptoUtils.decrypt(s, p);
            if (!decrypted.contains("@#@$"))
                return null;
            return decrypted.split(Pattern.quote("@#@$"));
        } catch (Exception e) {
            return null;
        }
    }
}
