/*
 * Holds a path string plus an array of short ids and an array of byte flags.
 */
package dream.script;

public final class GutData
{

public short[] ids;

public byte[] flags;

public String path;

}
