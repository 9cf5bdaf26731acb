/*
 * Holds the resource number of the English string table.
 */
package unnamed;

public final class StringResources
{
    public static final int english = 36864;
}
