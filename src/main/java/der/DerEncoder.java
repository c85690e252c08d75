/*
 * Builds a SubjectPublicKeyInfo from an algorithm identifier and key content and DER-encodes it,
 * returning null instead of throwing on failure.
 */
package der;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public abstract class DerEncoder {

    public static byte[] toDer(AlgorithmIdentifier identifier, ASN1Encodable content) {
        SubjectPublicKeyInfo structure = null;
        try {
            // Any exception from building or encoding is swallowed and the method falls through to
            // return null.
            structure = new SubjectPublicKeyInfo(identifier, content);
            return encodeDer(structure);
        } catch (Exception e) {
        }
        return null;
    }

    public static byte[] encodeDer(SubjectPublicKeyInfo structure) {
        byte[] result = null;
        try {
            result = structure.getEncoded("DER");
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
