package core.csbtree;

/**
 * The Interface CSBTreeConstants.
 *
 */
public interface CSBTreeConstants
{

	/** The constant for all mappings of key flag */
	public final static int ALL_MAPPINGS = 0x80000000;

}
