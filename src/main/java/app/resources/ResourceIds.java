/*
 * Holds one static integer view id constant in an abstract class.
 */
package app.resources;

public abstract class ResourceIds
{

    public static final int VIEW_ID = 2131298881;

    public ResourceIds()
    {

    }


}
