/*
 * Registers the IBMJCECCA provider and, for each of eleven engine classes, asks that provider by
 * name for one algorithm. It prints the implementing class on success, or the exception and its
 * cause on failure. Each request is wrapped in a Callable, so one failure does not stop the rest.
 */
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;

/** Adds the provider and asks it for one service of each kind. */
public class ProviderExample {
    public static void main(String[] args) {
        // This must come before the requests: getInstance with a provider name looks that name up
        // among the installed providers and fails with NoSuchProviderException when it is absent.
        Security.addProvider(new IBMJCECCA());
        String p = "IBMJCECCA";
        show("KeyGenerator AES", () -> KeyGenerator.getInstance("AES", p));
        show("Mac HmacMD2", () -> Mac.getInstance("HmacMD2", p));
        show("SecretKeyFactory HmacSHA1", () -> SecretKeyFactory.getInstance("HmacSHA1", p));
        show("Cipher DES", () -> Cipher.getInstance("DES", p));
        show("KeyPairGenerator RSA", () -> KeyPairGenerator.getInstance("RSA", p));
        show("KeyFactory EC", () -> KeyFactory.getInstance("EC", p));
        show("Signature SHA1withDSA", () -> Signature.getInstance("SHA1withDSA", p));
        show("AlgorithmParameters DES", () -> AlgorithmParameters.getInstance("DES", p));
        show("AlgorithmParameterGenerator DSA", () -> AlgorithmParameterGenerator.getInstance("DSA", p));
        show("SecureRandom SecureRandomWithCache", () -> SecureRandom.getInstance("SecureRandomWithCache", p));
        show("CertificateFactory X.509", () -> CertificateFactory.getInstance("X.509", p));
    }

    private static void show(String service, Callable<Object> request) {
        try {
            Object result = request.call();
            System.out.println(service + ": " + result.getClass().getName());
        } catch (Throwable e) {
            // An exception that wraps another, for example one thrown while the provider builds
            // the service, is shown with its cause; the cause is null when there is none.
            Throwable cause = e.getCause();
            System.out.println(service + ": " + e + (cause == null ? "" : " caused by " + cause));
        }
    }
}
