/*
 * Maps security categories to a display name and to private and public key lengths in bytes. Only
 * categories 5 and 6 are accepted; any other value throws IllegalArgumentException from each
 * method, so key constructors reject unknown categories before checking any length.
 */
package crypto.qtesla;

public abstract class QTeslaSecurityCategories
{
    public static String securityCategoryName(int securityCategory)
    {
        switch (securityCategory)
        {

        case 5:
            return "qTESLA-p-I";
        case 6:
            return "qTESLA-p-III";
        default:
            throw new IllegalArgumentException("unknown security category: " + securityCategory);
        }
    }

    static int privateKeySize(int securityCategory)
    {
        switch (securityCategory)
        {

        case 5:
            return 5224;
        case 6:
            return 12392;
        default:
            throw new IllegalArgumentException("unknown security category: " + securityCategory);
        }
    }

    static int publicKeySize(int securityCategory)
    {
        switch (securityCategory)
        {

        case 5:
            return 14880;
        case 6:
            return 38432;
        default:
            throw new IllegalArgumentException("unknown security category: " + securityCategory);
        }
    }
}
