/*
 * Keeps the item table and the inventory. loadItemData parses a tab-separated text resource once
 * into parallel static arrays that share a row index. Every lookup goes through indexOf, a linear
 * search of the id column that loads the table on first use. Each instance is one inventory entry
 * with an item id and a count. These entries live in GameData.items, where addItem merges by id or
 * appends, and removeItem lowers counts and then drops every entry whose count is zero or less.
 */
package unnamed;

import java.io.DataInputStream;

public final class ConsumableCatalog
{
    // 静态字段 - 道具主据
    static String[] names;
    /**
     * One byte array per row, made by splitting the level-list column on commas.
     */
    static byte[][] m_data;
    static byte[] flags;
    static byte[] categories;
    static byte[] weights;
    static String[] itemDescriptions;
    private static short[] buyPrices;
    private static short[] sellPrices;
    private static short[] ids;
    /**
     * Comma-split int lists from the range column; getRanges hands out these row arrays
     * themselves, so a caller that edits one changes the table.
     */
    private static int[][] ranges;
    private static byte[] types;
    /**
     * Filled from column 7, the target scope column, and read only by getTargetScope.
     */
    private static byte[] maxCounts;
    /** Item ids kept in the shop progress record (ShopScreen.saveProgress and loadProgress). */
    static short[] savedIds;

    // 实例字段 - 库存条目
    short itemId;
    int count;     // 库存数量
    int charges;

    // 构造器: 空白道具
    public ConsumableCatalog() {
        // Leaves itemId at 0, which indexOf never matches, so addItem ignores such an entry until
        // an id is set.
        Equipment.allocateSerial();
        this.charges = 0;
        this.count = 0;
    }

    // 构造器: 指定ID的道具
    public ConsumableCatalog(final int id) {
        // Loads the table first; the id itself is not checked against it here.
        loadItemData();
        this.itemId = (short)id;
        Equipment.allocateSerial();
        this.charges = 0;
        this.count = 0;
    }

    // 构造器: 指定ID和数量
    public ConsumableCatalog(final int id, final int amount) {
        loadItemData();
        this.itemId = (short)id;
        Equipment.allocateSerial();
        this.count = amount;
    }

    // =============================================================================
    //  区域一: 静态基础 (描述/名称查询，读取数据表)
    // =============================================================================

    // 从文本资源加载道具数据到静态表
    public static void loadItemData() {
        // names doubles as the loaded flag: once it is set, later calls return at once, and
        // clearData resets it so the next call reloads.
        if (names != null) return;

        final String textResource = ResourceUtils.readTextResource("/data/item.txt");
        String[][] tableWithSeparator;
        // A null parse leaves every table null, so the next lookup tries the load again.
        if ((tableWithSeparator = ResourceUtils.getStringTableWithSeparator(textResource, "item:", "end", null, "\t")) == null) {
            return;
        }
        // Parallel arrays share one row index. Columns in order: id, name, level list, flag, range
        // list, type, category, target scope (1 one, 2 all), weight, buy, sell, description.
        clearData();
        // clearData above makes the append helpers start from null, so no rows from an earlier
        // load are kept; each pass extends every column array by one, keeping them all the same
        // length.
        for (short row = 0; row < tableWithSeparator.length; ++row) {
            ids = ResourceUtils.appendShort(ids, ResourceUtils.parseShort(tableWithSeparator[row][0]));
            names = ResourceUtils.appendString(names, tableWithSeparator[row][1]);
            m_data = ResourceUtils.appendByteArray(m_data, ResourceUtils.splitToBytes(tableWithSeparator[row][2], ","));
            flags = ResourceUtils.appendByte(flags, ResourceUtils.parseByte(tableWithSeparator[row][3]));
            ranges = ResourceUtils.appendIntArray(ranges, ResourceUtils.splitToInts(tableWithSeparator[row][4], ","));
            types = ResourceUtils.appendByte(types, ResourceUtils.parseByte(tableWithSeparator[row][5]));
            categories = ResourceUtils.appendByte(categories, ResourceUtils.parseByte(tableWithSeparator[row][6]));
            maxCounts = ResourceUtils.appendByte(maxCounts, ResourceUtils.parseByte(tableWithSeparator[row][7]));
            weights = ResourceUtils.appendByte(weights, ResourceUtils.parseByte(tableWithSeparator[row][8]));
            buyPrices = ResourceUtils.appendShort(buyPrices, ResourceUtils.parseShort(tableWithSeparator[row][9]));
            sellPrices = ResourceUtils.appendShort(sellPrices, ResourceUtils.parseShort(tableWithSeparator[row][10]));
            itemDescriptions = ResourceUtils.appendString(itemDescriptions, tableWithSeparator[row][11]);
        }
    }

    // 查找道具在数据表中的索引
    public static short indexOf(final int id) {
        // Stays -1 for an id of 0 or less, a missing table, or no match; when ids repeat, the
        // first row wins.
        short found = -1;
        loadItemData();
        for (int i = 0; id > 0 && ids != null && i < ids.length; ++i) {
            if (ids[i] == id) {
                found = (short)i;
                break;
            }
        }
        return found;
    }

    // 获取道具购买价格（战斗中加价 20%）
    public static short getPrice(final int id) {
        short price = 0;
        final short index = indexOf(id);
        // Unknown ids price at 0.
        if (index >= 0) {
            price = buyPrices[index];
            if (GameView.instance.gameScreen.battle != null) {
                // The markup is computed in int and narrowed back to short: a buy price of 250
                // becomes 250 + 250*20/100 = 300 while a battle is active.
                price += price * 20 / 100;
            }
        }
        return price;
    }

    // 获取道具出售价格
    public final short getSellPrice() {
        // Unknown ids sell for 0; unlike getPrice there is no battle markup.
        short price = 0;
        final short index = indexOf(this.itemId);
        if (index >= 0) {
            price = sellPrices[index];
            if (ShopScreen.feature14Unlocked) {
                // Integer halving rounds down: a sell price of 75 becomes 75 + 37 = 112.
                price += (short)(price / 2);
            }
        }
        return price;
    }

    // =============================================================================
    //  区域二: 核心流程 (道具添加/移除)
    // =============================================================================

    // 添加道具到背包（按ID和数量）
    public static void addItem(final int id, final int amount) {
        loadItemData();
        // Ids absent from the table are dropped without notice.
        final short index = indexOf(id);
        if (index >= 0) {
            if (GameData.items == null) {
                // The first entry creates the array through appendItem.
                final ConsumableCatalog consumableCatalog = new ConsumableCatalog(id, amount);
                GameData.items = appendItem(GameData.items, consumableCatalog);
            }
            else {
                boolean found = false;
                for (int i = 0; GameData.items != null && i < GameData.items.length; ++i) {
                    // Only the first entry with this id is increased, and no cap from the table is
                    // applied here.
                    if (GameData.items[i].itemId == id) {
                        final ConsumableCatalog consumableCatalog2 = GameData.items[i];
                        consumableCatalog2.count += amount;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    final ConsumableCatalog consumableCatalog3 = new ConsumableCatalog(id, amount);
                    GameData.items = appendItem(GameData.items, consumableCatalog3);
                }
            }
        }
    }

    // 添加道具到背包（按实例对象）
    public static void addItem(final ConsumableCatalog consumableCatalog) {
        if (consumableCatalog == null) {
            return;
        }
        // Goes through indexOf, which also loads the table when needed.
        final short index = indexOf(consumableCatalog.itemId);
        if (index >= 0) {
            if (GameData.items == null) {
                // The given object itself is stored, so later changes the caller makes to it show
                // up in the inventory.
                GameData.items = appendItem(GameData.items, consumableCatalog);
            }
            else {
                boolean found = false;
                for (int i = 0; GameData.items != null && i < GameData.items.length; ++i) {
                    if (GameData.items[i].itemId == consumableCatalog.itemId) {
                        final ConsumableCatalog consumableCatalog2 = GameData.items[i];
                        // When merged, only the count is taken and the passed object is not kept.
                        consumableCatalog2.count += consumableCatalog.count;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    GameData.items = appendItem(GameData.items, consumableCatalog);
                }
            }
        }
    }

    // 向数组追加道具
    private static ConsumableCatalog[] appendItem(final ConsumableCatalog[] array, final ConsumableCatalog consumableCatalog) {
        ConsumableCatalog[] array2;
        // Always returns a new array one longer; the input array is left unchanged.
        if (array == null) {
            (array2 = new ConsumableCatalog[1])[0] = consumableCatalog;
        }
        else {
            array2 = new ConsumableCatalog[array.length + 1];
            System.arraycopy(array, 0, array2, 0, array.length);
            array2[array2.length - 1] = consumableCatalog;
        }
        return array2;
    }

    // 从背包移除指定数量道具（按ID）
    public static void removeItem(final int id, int amount) {
        if (GameData.items == null) {
            return;
        }
        for (short i = 0; amount > 0 && i < GameData.items.length; ++i) {
            if (GameData.items[i].itemId == id) {
                // An entry whose count is at most amount is set to zero rather than made negative:
                // with count 5, amount 3 leaves 2 and amount 5 leaves 0.
                if (GameData.items[i].count > amount) {
                    final ConsumableCatalog consumableCatalog = GameData.items[i];
                    consumableCatalog.count -= amount;
                }
                else {
                    GameData.items[i].count = 0;
                }
            }
        }
        // Walks backward because each removeAt returns a shorter array, so lower indexes stay
        // valid after a removal. This sweep drops any entry at zero or below, not only those just
        // changed, and GameData.items becomes null once the last entry goes.
        for (int i = GameData.items.length - 1; i >= 0; --i) {
            if (GameData.items[i].count <= 0) {
                GameData.items = removeAt(GameData.items, i);
            }
        }
    }

    // 从背包移除指定数量道具（按实例对象）
    public static void removeItem(final ConsumableCatalog consumableCatalog, int amount) {
        if (GameData.items == null) {
            return;
        }
        for (short i = 0; amount > 0 && i < GameData.items.length; ++i) {
            // Matches by itemId, not by object identity; the argument must be non-null once the
            // inventory is non-null.
            if (GameData.items[i].itemId == consumableCatalog.itemId) {
                if (GameData.items[i].count > amount) {
                    final ConsumableCatalog consumableCatalog2 = GameData.items[i];
                    consumableCatalog2.count -= amount;
                }
                else {
                    GameData.items[i].count = 0;
                }
            }
        }
        for (int i = GameData.items.length - 1; i >= 0; --i) {
            if (GameData.items[i].count <= 0) {
                GameData.items = removeAt(GameData.items, i);
            }
        }
    }

    // 从数组移除指定索引的道具
    public static ConsumableCatalog[] removeAt(final ConsumableCatalog[] array, final int index) {
        if (array == null) {
            return null;
        }
        // A single-element array yields null whatever index is given.
        if (array.length == 1) {
            return null;
        }
        // Shifts inside the caller's array before copying, so the input is modified too: removing
        // index 1 from [A, B, C] leaves the input as [A, C, C] and returns [A, C]. An index at or
        // past the end drops the last element.
        for (int i = index; i < array.length - 1; ++i) {
            array[i] = array[i + 1];
        }
        final ConsumableCatalog[] destination = new ConsumableCatalog[array.length - 1];
        System.arraycopy(array, 0, destination, 0, array.length - 1);
        return destination;
    }

    // =============================================================================
    //  区域三: 辅助方法 (序列化/统计/数据表查询)
    // =============================================================================

    // 从输入流读取库存数量
    public final void readFrom(final DataInputStream dataInputStream) {
        try {
            // Reads only the count, as a four-byte big-endian int; on any failure the stack trace
            // is printed and count keeps its old value.
            this.count = dataInputStream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 获取指定ID道具的总库存数量
    public static short countItem(final int id) {
        short total = 0;
        for (short i = 0; GameData.items != null && i < GameData.items.length; ++i) {
            if (GameData.items[i] != null && GameData.items[i].itemId == id) {
                // Sums every entry with this id and skips null slots; total is a short, so a sum
                // past 32767 wraps.
                total += (short)GameData.items[i].count;
            }
        }
        return total;
    }

    // 统计标志不为 4 或 7 的道具种类数
    public static short countUsable() {
        short total = 0;
        for (short i = 0; GameData.items != null && i < GameData.items.length; ++i) {
            // Counts entries, not quantities; entries whose id is not in the table are skipped.
            final short index = indexOf(GameData.items[i].itemId);
            if (index >= 0 && flags[index] != 4 && flags[index] != 7) {
                ++total;
            }
        }
        return total;
    }

    // 清空道具数据（复位待重新加载）
    public static void clearData() {
        // savedIds is not reset here.
        sellPrices = null;
        buyPrices = null;
        ids = null;
        itemDescriptions = null;
        names = null;
        weights = null;
        maxCounts = null;
        categories = null;
        types = null;
        flags = null;
        ranges = null;
        m_data = null;
    }

    // 获取指定道具的目标范围（1 为单体）
    public static byte getTargetScope(final int id) {
        final short index = indexOf(id);
        byte result = 0;
        if (index >= 0) {
            // An unknown id gives 0, which is neither of the documented scope values.
            result = maxCounts[index];
        }
        return result;
    }

    // 获取指定道具的类型标识
    public static byte getKind(final int id) {
        final short index = indexOf(id);
        byte result = 0;
        if (index >= 0) {
            // An unknown id gives 0, which can't be told apart from a row whose type is 0.
            result = types[index];
        }
        return result;
    }

    // 获取指定道具的范围参数数组
    public static int[] getRanges(final int id) {
        final short index = indexOf(id);
        int[] array = null;
        if (index >= 0) {
            // Returns the table's own array, not a copy, or null for an unknown id.
            array = ranges[index];
        }
        return array;
    }
}
