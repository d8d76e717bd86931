package com.soltator.monterey.network.control.plane.web;

import com.soltator.util.web.client.CredentialsConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the host platform's PingWebProxy: asks a web API, with the given credentials, whether it answers.
 * A keystore, when given, is the trust store for an https URL.
 */
public class PingWebProxy {

    private final String url;
    private final CredentialsConfig credentials;
    private final String keystorePath;
    private final String keystorePassword;

    public PingWebProxy(String url, CredentialsConfig credentials, String keystorePath, String keystorePassword) {
        this.url = url;
        this.credentials = credentials;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
    }

    /**
     * True once the URL answers an authenticated request with a 2xx status; false when the time is up.
     */
    public boolean waitForReachable(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (ping()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private boolean ping() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            if (credentials != null) {
                String userPass = credentials.getUsername()+":"+credentials.getPassword();
                conn.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
            }
            if (conn instanceof HttpsURLConnection && keystorePath != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trusting().getSocketFactory());
            }
            try {
                int code = conn.getResponseCode();
                return code >= 200 && code < 300;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private SSLContext trusting() throws IOException, GeneralSecurityException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = keystorePassword != null ? keystorePassword.toCharArray() : null;
        InputStream in = new FileInputStream(keystorePath);
        try {
            keystore.load(in, password);
        } finally {
            in.close();
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext result = SSLContext.getInstance("TLS");
        result.init(null, trust.getTrustManagers(), null);
        return result;
    }
}
