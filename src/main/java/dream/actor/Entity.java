/*
 * Chained column offsets 0, 1 and 2 that subclasses build table indices on.
 */
package dream.actor;

public abstract class Entity {
	/** 基础索引 - 0 */
	public int baseIndex = 0;
	/** 基础索引1 - 1 */
	public int baseOne = baseIndex + 1;
	/** 基础索引2 - 2 */
	public int baseTwo = baseOne + 1;
}
