/*
 * Exposes a list of string items by index, together with their count and a maximum item length.
 */
package hangzhou.kankun;

public interface WheelAdapter {
    
	public int getItemsCount();

	public String getItem(int index);

    
	public int getMaximumLength();
}
