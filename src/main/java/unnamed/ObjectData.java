/*
 * Plain mutable field holder with package access; it defines no methods.
 */
package unnamed;

public final class ObjectData {
    byte kind;
    short level;
    String name;
    boolean flagA;
    boolean flagB;
    String[][] table;
    Actor actor;
    
    boolean flagC;
    short[] xs;
    short[] ys;
    short[] widths;
}
