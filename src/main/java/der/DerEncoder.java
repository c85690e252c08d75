package der;

import asn1.Asn1Identifier;
import asn1.Asn1Structure;

import primitives.Asn1Value;

public abstract class DerEncoder {

    /**
     * Returns null if building the structure or encoding it throws.
     */
    public static byte[] toDer(Asn1Identifier identifier, Asn1Value content) {
        Asn1Structure structure = null;
        try {
            structure = new Asn1Structure(identifier, content);
            return encodeDer(structure);
        } catch (Exception e) {
        }
        return null;
    }

    public static byte[] encodeDer(Asn1Structure structure) {
        byte[] result = null;
        try {
            // Any encoding failure becomes a null result instead of an exception.
            result = structure.getEncoded("DER");
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
