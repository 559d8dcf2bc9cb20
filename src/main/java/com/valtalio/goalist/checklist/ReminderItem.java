/*
 * Holds a checklist item's id, name and flag; getId, getName and setName read and write the same
 * id and name fields as the item-prefixed accessors.
 */
package com.valtalio.goalist.checklist;

public class ReminderItem {
    private int itemId;
    private String itemName;
    private String itemFlag;

    public ReminderItem() {
        itemFlag = "N";
    }

    /**
     * Copies id and name only, so the flag keeps its own value, "N" for a new item.
     */
    public void copyFrom(ReminderItem item) {
        setItemId(item.getItemId());
        setItemName(item.getItemName());
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemFlag() {
        return itemFlag;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemFlag(String itemFlag) {
        this.itemFlag = itemFlag;
    }

    public int getId() {
        return itemId;
    }

    public String getName() {
        return itemName;
    }

    public void setName(String name) {
        setItemName(name);
    }
}
