package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class OAEPParameters extends AlgorithmParametersSpi {

    private String digestAlgorithm;
    private String mgfAlgorithm;
    private MGF1ParameterSpec mgfParameterSpec;
    private byte[] encodingParams;

    private static ObjectIdentifier mgf1Oid;
    private static ObjectIdentifier pSpecifiedOid;
    private static Debug debug;
    private static String debugName;

    private static final String[] supportedMgfNames;

    private static final String[] strings;

    public OAEPParameters() {
        digestAlgorithm = strings[55];
        mgfAlgorithm   = strings[23];

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[0]);
            debug.exit(Debug.TYPE_FINE, debugName, strings[1]);
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[43], paramSpec);
        }

        if (!(paramSpec instanceof OAEPParameterSpec)) {
            throw new InvalidParameterSpecException(strings[2]);
        }

        OAEPParameterSpec oaepParamSpec = (OAEPParameterSpec) paramSpec;
        digestAlgorithm = oaepParamSpec.getDigestAlgorithm();
        mgfAlgorithm = oaepParamSpec.getMGFAlgorithm();
        if (!Arrays.asList(supportedMgfNames).contains(mgfAlgorithm)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[59], strings[58]);
            }
            throw new InvalidParameterSpecException(
                    strings[28] + mgfAlgorithm +
                            strings[14] + Arrays.toString(supportedMgfNames));
        }

        AlgorithmParameterSpec mgfParamSpec = oaepParamSpec.getMGFParameters();
        if (!(mgfParamSpec instanceof MGF1ParameterSpec)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[59], strings[61]);
            }
            throw new InvalidParameterSpecException(strings[26]);
        }

        mgfParameterSpec = (MGF1ParameterSpec) mgfParamSpec;
        PSource pSource = oaepParamSpec.getPSource();
        if (pSource.getAlgorithm().equals(strings[10])) {
            PSource.PSpecified pSourceSpecified = (PSource.PSpecified) pSource;
            encodingParams = pSourceSpecified.getValue();
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[59], strings[45]);
            }
            throw new InvalidParameterSpecException(
                    strings[46] + pSource.getAlgorithm() +
                            strings[20]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[59]);
        }
    }

    static {
        String[] decoded = new String[64];
        int count = 0;
        // Two encoded blocks, each a run of length-prefixed chunks
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 94;
        boolean secondBlock = false;
        while (true) {
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\f';
            position = -1;
            key = 115;
            secondBlock = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[37]);
        debugName = strings[8];
        supportedMgfNames = new String[]{strings[18]};
        try {
            mgf1Oid = new ObjectIdentifier(new int[0]);
        } catch (IOException exception) {
            mgf1Oid = null;
        }
        try {
            pSpecifiedOid = new ObjectIdentifier(new int[0]);
        } catch (IOException exception) {
            pSpecifiedOid = null;
        }
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[44], params);
        }

        DerInputStream paramStream = new DerInputStream(params);
        digestAlgorithm = strings[47];
        mgfParameterSpec = MGF1ParameterSpec.SHA1;
        encodingParams = new byte[0];

        DerValue[] paramDerVals = paramStream.getSequence(3);
        for (int i = 0; i < paramDerVals.length; i++) {
            DerValue derVal = paramDerVals[i];
            if (derVal.isContextSpecific((byte) 0)) {
                AlgorithmId digestAlgId = AlgorithmId.parse(
                        derVal.getData().getDerValue());
                digestAlgorithm = digestAlgId.getName();
            } else if (derVal.isContextSpecific((byte) 1)) {
                AlgorithmId mgfId = AlgorithmId.parse(
                        derVal.getData().getDerValue());

                if (!mgfId.getOID().equals((Object) mgf1Oid)) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugName, strings[35],
                                strings[63] + Arrays.toString(supportedMgfNames) + strings[48]);
                    }
                    throw new IOException(
                            strings[25] + Arrays.toString(supportedMgfNames) +
                                    strings[9]);
                }

                AlgorithmId mgf1DigestAlgId = AlgorithmId.parse(
                        new DerValue(mgfId.getEncodedParams()));
                String mgf1HashAlg = mgf1DigestAlgId.getName();

                if (mgf1HashAlg.equals(strings[55])) {
                    mgfParameterSpec = MGF1ParameterSpec.SHA1;
                } else if (mgf1HashAlg.equals(strings[42])) {
                    mgfParameterSpec = MGF1ParameterSpec.SHA224;
                } else if (mgf1HashAlg.equals(strings[3])) {
                    mgfParameterSpec = MGF1ParameterSpec.SHA256;
                } else if (mgf1HashAlg.equals(strings[33])) {
                    mgfParameterSpec = MGF1ParameterSpec.SHA384;
                } else if (mgf1HashAlg.equals(strings[50])) {
                    mgfParameterSpec = MGF1ParameterSpec.SHA512;
                } else {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugName, strings[35], strings[16]);
                    }
                    throw new IOException(strings[15]);
                }
            } else if (derVal.isContextSpecific((byte) 2)) {
                AlgorithmId encodingParamsAI = AlgorithmId.parse(
                        derVal.getData().getDerValue());

                if (!encodingParamsAI.getOID().equals((Object) pSpecifiedOid)) {
                    throw new IOException(strings[54]);
                }

                DerInputStream encodingParamStream = new DerInputStream(
                        encodingParamsAI.getEncodedParams());
                encodingParams = encodingParamStream.getOctetString();

                if (encodingParamStream.available() != 0) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugName, strings[35], strings[41]);
                    }
                    throw new IOException(strings[56]);
                }
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[35], strings[29]);
                }
                throw new IOException(strings[36]);
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[35]);
        }
    }

    @Override
    protected void engineInit(byte[] params, String fmt) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[39]);
        }

        if (fmt == null || fmt.equalsIgnoreCase(strings[49])) {
            engineInit(params);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugName, strings[62]);
            }
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[62], strings[7]);
            }
            throw new IllegalArgumentException(strings[7]);
        }
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
            Class<T> spec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[40]);
        }

        if (OAEPParameterSpec.class.isAssignableFrom(spec)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugName, strings[27]);
            }
            return spec.cast(new OAEPParameterSpec(digestAlgorithm, mgfAlgorithm,
                    mgfParameterSpec, new PSource.PSpecified(encodingParams)));
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[27], strings[38]);
            }
            throw new InvalidParameterSpecException(strings[2]);
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[60]);
        }

        DerOutputStream paramDerVals = new DerOutputStream();

        AlgorithmId digestAlgId;
        try {
            digestAlgId = AlgorithmId.get(digestAlgorithm);
        } catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[31], strings[17]);
            }
            throw new IOException(
                    strings[52] + digestAlgorithm +
                            strings[57]);
        }

        DerOutputStream temp = new DerOutputStream();
        digestAlgId.derEncode(temp);
        paramDerVals.write(
                DerValue.createTag((byte) -128, true, (byte) 0),
                temp);

        DerOutputStream mgfAlg = new DerOutputStream();
        mgfAlg.putOID(mgf1Oid);

        AlgorithmId mgf1DigestAlgId;
        try {
            mgf1DigestAlgId = AlgorithmId.get(mgfParameterSpec.getDigestAlgorithm());
        } catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[13], strings[4]);
            }
            throw new IOException(
                    strings[32] + mgfParameterSpec.getDigestAlgorithm() +
                            strings[6]);
        }

        mgf1DigestAlgId.encode(mgfAlg);

        temp = new DerOutputStream();
        temp.write((byte) 48, mgfAlg);
        paramDerVals.write(
                DerValue.createTag((byte) -128, true, (byte) 1),
                temp);

        DerOutputStream encodingParamAI = new DerOutputStream();
        encodingParamAI.putOID(pSpecifiedOid);
        encodingParamAI.putOctetString(encodingParams);

        temp = new DerOutputStream();
        temp.write((byte) 48, encodingParamAI);
        paramDerVals.write(
                DerValue.createTag((byte) -128, true, (byte) 2),
                temp);

        DerOutputStream seq = new DerOutputStream();
        seq.write((byte) 48, paramDerVals);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[51]);
        }

        return seq.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String fmt) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[11]);
        }

        if (fmt != null && !fmt.equalsIgnoreCase(strings[30])) {
            throw new IllegalArgumentException(strings[12]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[21]);
        }

        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[19]);
        }

        StringBuffer buf = new StringBuffer();
        buf.append(strings[53] + digestAlgorithm + "\n");
        buf.append(strings[22] +
                mgfParameterSpec.getDigestAlgorithm() + "\n");
        buf.append(strings[34] +
                ((encodingParams.length == 0) ? "" : Debug.toHexString(
                        new BigInteger(encodingParams))) + "\n");

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[5],
                    strings[24] + buf.toString() + "\n");
        }

        return buf.toString();
    }

}
