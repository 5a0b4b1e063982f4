/*
 * Holds one setting's name and value, both changeable, with a type fixed at construction.
 */
package app.discovery;

public final class SettingsHolder {
    public String name;
    public final int type;
    public String value;

    public SettingsHolder(int type2) {
        this.type = type2;
    }
}
