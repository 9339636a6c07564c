/*
 * Throws NullPointerException naming the first null among the first count array elements.
 */
package app.bridge;

public abstract class ArrayChecks
{

    public static void requireNoNulls(int count, Object values[])
    {
        for(int i = 0; i < count; i++)
        {
            if(values[i] == null)
            {
                throw new NullPointerException("at index " + i);
            }
        }
    }

}
