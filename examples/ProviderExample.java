import java.security.AlgorithmParameterGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.Callable;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;

/** Adds the provider and asks it for one service of each kind built so far. */
public class ProviderExample {
    public static void main(String[] args) {
        Security.addProvider(new IBMJCECCA());
        String p = "IBMJCECCA";
        show("KeyGenerator HmacMD2", () -> KeyGenerator.getInstance("HmacMD2", p));
        show("Mac HmacMD2", () -> Mac.getInstance("HmacMD2", p));
        show("AlgorithmParameterGenerator DSA", () -> AlgorithmParameterGenerator.getInstance("DSA", p));
        show("SecureRandom SecureRandomWithCache", () -> SecureRandom.getInstance("SecureRandomWithCache", p));
    }

    private static void show(String service, Callable<Object> request) {
        try {
            Object result = request.call();
            System.out.println(service + ": " + result.getClass().getName());
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            System.out.println(service + ": " + e + (cause == null ? "" : " caused by " + cause));
        }
    }
}
