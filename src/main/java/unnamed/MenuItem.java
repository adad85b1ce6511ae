package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 菜单项即表示菜单上的一项，可以是文字、图片，也可以关联装备、消耗品或监听器。
 */
public final class MenuItem{

	/**菜单项文字*/
	 String name;
	/**菜单图片*/
	 Image icon;
	/**菜单项锚点*/
	 byte frame;
	/**菜单项的x坐标*/
	 byte m_tx;
	/**菜单项的y坐标*/
	 byte m_ty;
	/**菜单项的宽度*/
	 short width;
	/**菜单项的高度*/
	 short amount;
	
	/**该菜单项是否处于选中状态*/
	 boolean isEquip;
	/**该菜单项是否可见*/
	 boolean isConsumable;
	/**该菜单项是否可用*/
	 boolean isCoin;
	 // 状态标志
	 byte type;
	 boolean pressed;
	/**菜单项的颜色*/
	 int color;
	/**菜单项关联的装备*/
	 Equipment equip;

	 ConsumableCatalog consumable;
	

	 Skill listener;
	 
	
	/**
	 * 创建一个空的菜单项，颜色为默认值。
	 */
	public MenuItem() {
		// Items built with the no-argument constructor keep this colour; every other constructor
		// chains here first.
		this.color =  0xB9C6D6;
	}
	
	/**
	 * 创建一个静态的菜单图片项。
	 * @param label 字符串
	 * @param icon 图片
	 * @param x 位置
	 * @param y 位置
	 * @param anchor 对齐方式
	 * @param w 宽度
	 * @param h 高度
	 * @param color 颜色
	 */
	public MenuItem(String label, Image icon, int x, int y, int anchor, int w, int h, int color) {
		// This call sets the default colour first; the colour argument below then replaces it.
		this();
		
		this.name = label;
		this.width = (short)w;
		this.amount = (short)h;
		this.icon = icon;
		this.frame = (byte)anchor;
		// Coordinates are narrowed to byte, so only -128..127 survive; 200, for example, wraps to
		// -56. Width and height are narrowed to short.
		this.m_tx = (byte)x;
		this.m_ty = (byte)y;
		this.color = color;
	}
	
	/**
	 * 创建一个关联装备的菜单项
	 * @param menu 关联的装备
	 */
	public MenuItem(Equipment menu){
		this();
		this.equip = menu;
	}
	
	/**
	 * 创建一个关联消耗品的菜单项
	 * @param h
	 */
	public MenuItem(ConsumableCatalog h){
		this();
		this.consumable = h;
	}
	
	/**
	 * 创建一个关联监听器的菜单项
	 * @param l 
	 */
	public MenuItem(Skill l) {
		this();
		this.listener = l;
	}
	
}
