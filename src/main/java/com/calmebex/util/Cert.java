/*
 * Turns PEM text into JCA objects: armor lines and whitespace are stripped and the rest is
 * base64-decoded, then parsed as a PKCS#8 private key or an X.509 certificate. A JSON document
 * with "key", "cert" and optional "type" becomes an in-memory PKCS12 KeyStore holding one entry,
 * and then a KeyManagerFactory for presenting that key in TLS.
 */
package com.calmebex.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Cert {

    public static byte[] pemBytes(String s) {
        // The regex removes the BEGIN/END lines for PRIVATE KEY and CERTIFICATE and all whitespace
        // before decoding.
        s = s.replaceAll("-----(BEGIN|END) (PRIVATE KEY|CERTIFICATE)-----|\\s", "");
        return Base64.getMimeDecoder().decode(s);
    }

    public static PrivateKey readPrivateKey(String keyInPem, String type) throws Exception {
        if (type == null || type.isEmpty()) type = "RSA";
        KeyFactory kf = KeyFactory.getInstance(type);
        PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(pemBytes(keyInPem));

        return kf.generatePrivate(keySpecPKCS8);
    }

    public static X509Certificate readCert(String certInPem) throws CertificateException {
        CertificateFactory cf=CertificateFactory.getInstance("X.509");
        return (X509Certificate)cf.generateCertificate(
                new ByteArrayInputStream(pemBytes(certInPem)));
    }

    public static KeyStore createKeyStore(PrivateKey key, X509Certificate cert[], String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12"); // load the keystore
        // Loading with null creates an empty keystore; without a load, setKeyEntry throws
        // KeyStoreException. The key is stored under "alias" with the given chain.
        keyStore.load(null, null);
        keyStore.setKeyEntry("alias", key, password.toCharArray(), cert);

        return keyStore;
    }

    public static KeyStore createKeyStore(String keyAndCert, String password) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode keyNode = mapper.readTree(keyAndCert);
        // "type" is optional and falls back to RSA in readPrivateKey; "key" and "cert" must be
        // present, or get() returns null and asText() fails.
        String type = keyNode.has("type")? keyNode.get("type").asText() : null;
        PrivateKey key = readPrivateKey(keyNode.get("key").asText(), type);
        X509Certificate cert[] = new X509Certificate[] {readCert(keyNode.get("cert").asText())};

        return createKeyStore(key, cert, password);
    }

    public static KeyManagerFactory createKeyFactory(String privateKey) throws Exception {
        KeyStore ks = createKeyStore(privateKey, "pswd");   // TODO: рандомный пароль
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password must be the same one that protected the entry in createKeyStore, or the key
        // cannot be recovered.
        kmf.init(ks, "pswd".toCharArray());

        return kmf;
    }


    // the platform's trust managers: a peer's certificate must chain to a trusted CA
    public static TrustManager[] trustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return tmf.getTrustManagers();
    }

}
