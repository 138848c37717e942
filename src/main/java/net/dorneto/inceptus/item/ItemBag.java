/*
 * Keeps an inventory as a slot list, where null marks an empty slot, plus a lazily built sorted
 * list of the same items without the gaps. Every mutating method first calls sorted() so the cache
 * exists before the slot list changes. It then updates both lists, re-sorts, and trims trailing
 * empty slots with normalize(). Counting and lookups read the sorted list, while access by index
 * reads the slot list. Placing an item records the owner's current map id on it, and a fixed
 * capacity, when set, limits how far the slot list may grow.
 */
package net.dorneto.inceptus.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ItemBag implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the map id that the bag records on each item it receives.
     */
    public static interface IItemOwner extends Serializable {
        String getCurrentMapId();
    }

    private IItemOwner owner;
    /**
     * Slot list: the index is the slot number and null is an empty slot; after each public
     * mutation it never ends in null.
     */
    private List<GameItem> sparse;
    /**
     * Non-null slots in natural order. It is transient, so it is null after deserialization and
     * sorted() rebuilds it on first use.
     */
    transient private List<GameItem> sorted;
    /**
     * Compared against capacity(), which counts slots including gaps, not against size().
     */
    private Integer fixedCapacity; // if non-null, this bag's capacity is fixed

    public ItemBag(IItemOwner owner) {
        this.owner = owner;
        this.sparse = new ArrayList<GameItem>();
    }

    public Integer getFixedCapacity() {
        return fixedCapacity;
    }
    public void setFixedCapacity(Integer amount) {
        fixedCapacity = amount;
    }

    /**
     * Rebuilding strips every null, because remove(null) is repeated until it returns false.
     * Mutators call this before touching sparse; otherwise the rebuild would already include a
     * newly placed item and the following add would list it twice.
     */
    private List<GameItem> sorted() {
        if (sorted == null) {
            // lazily create sorted list based on sparse items list
            sorted = new ArrayList<GameItem>(sparse);
            while (sorted.remove(null))
                ;
            Collections.sort(sorted);
        }
        return sorted;
    }

    private String getCurrentMapId() {
        return owner.getCurrentMapId();
    }

    /**
     * Tries three placements in order: merge into the first stack that isSameSlot accepts, fill
     * the lowest empty slot, or append a slot. Only the append checks fixedCapacity. With capacity
     * 3 and slots [a, null, c] the item lands in slot 1; with [a, b, c] it returns false and the
     * bag is unchanged.
     */
    public boolean give(GameItem item) {
        sorted();
        // look for an existing item to combine the new one with
        for (int i = 0; i < sparse.size(); i++) {
            GameItem mine = sparse.get(i);
            if (mine != null && mine.isSameSlot(item)) {
                // The map id goes to the stack already held, not to the item merged into it.
                mine.getMapsOwnedOn().add(getCurrentMapId());
                mine.combineWith(item);
                Collections.sort(sorted());
                normalize();
                return true;
            }
        }

        // search for empty slot to put the new item in
        for (int i = 0; i < sparse.size(); i++) {
            GameItem mine = sparse.get(i);
            if (mine == null) {
                sparse.set(i, item);
                item.getMapsOwnedOn().add(getCurrentMapId());
                sorted().add(item);
                Collections.sort(sorted());
                normalize();
                return true;
            }
        }

        // check bag capacity
        if (fixedCapacity != null && capacity() >= fixedCapacity)
            return false;

        // no slots free; append new item
        sparse.add(item);
        item.getMapsOwnedOn().add(getCurrentMapId());
        sorted().add(item);
        Collections.sort(sorted());
        normalize();
        return true;
    }

    private boolean argumentIsCount(GameItem item) {
        return (item.getArgumentKind() == ItemDefinition.ArgumentKind.CONSUMABLE ||
                item.getArgumentKind() == ItemDefinition.ArgumentKind.AMMO);
    }

    /**
     * CONSUMABLE and AMMO stacks add their argument as a quantity, and any other matching item
     * counts as one; two AMMO stacks holding 5 and 3 give 8.
     */
    public int getCount(GameItem item) {
        int count = 0;
        for (GameItem mine : sorted()) {
            if (!item.isSameKind(mine))
                continue;
            if (argumentIsCount(mine))
                count += mine.getArgument();
            else
                count++;
        }
        return count;
    }

    // returns count that did not fit in the bag
    public int setCount(GameItem item, int newCount) {
        sorted();
        int numToProcess = newCount;

        // consume existing quantities of this item
        for (int i = 0; i < sparse.size(); i++) {
            GameItem mine = sparse.get(i);
            if (!item.isSameKind(mine))
                continue;

            if (argumentIsCount(mine)) {
                int delta = Math.min(numToProcess, mine.getMaxAmmo());
                numToProcess -= delta;
                mine.setArgument(delta);
                if (delta == 0 && mine.getArgumentKind() == ItemDefinition.ArgumentKind.CONSUMABLE) {
                    sorted().remove(mine);
                    sparse.set(i, null);
                }
            } else {
                // For non-count items the first newCount matches are kept and every later one is
                // emptied.
                if (numToProcess <= 0) {
                    sorted().remove(mine);
                    sparse.set(i, null);
                } else {
                    numToProcess--; // keep the item
                }
            }
        }

        // add additional new items
        while (true) {
            if (fixedCapacity != null && capacity() >= fixedCapacity)
                break;
            if (numToProcess <= 0)
                break;

            GameItem newItem = item.clone();
            if (argumentIsCount(newItem)) {
                int delta = Math.min(numToProcess, newItem.getMaxAmmo());
                numToProcess -= delta;
                newItem.setArgument(delta);
            } else {
                numToProcess--;
            }

            sparse.add(newItem);
            newItem.getMapsOwnedOn().add(getCurrentMapId());
            sorted().add(newItem);
            Collections.sort(sorted());
        }

        normalize();
        // A positive result means fixedCapacity stopped the loop before the target was reached.
        return numToProcess;
    }

    /**
     * Empties every slot holding the same kind, not only the first one.
     */
    public void remove(GameItem item) {
        sorted();
        for (int i = 0; i < sparse.size(); i++) {
            GameItem mine = sparse.get(i);
            if (item.isSameKind(mine)) {
                sparse.set(i, null);
                sorted().remove(mine);
            }
        }
        normalize();
    }

    /**
     * Identity test: an equal but separate stack does not count.
     */
    public boolean containsReference(GameItem item) {
        for (GameItem mine : sorted())
            if (mine == item)
                return true;
        return false;
    }

    public boolean contains(GameItem item) {
        for (GameItem mine : sorted())
            if (item.isSameKind(mine))
                return true;
        return false;
    }

    /**
     * Matches by identity, or when either item lists the other's id as replaced and both modifiers
     * are equal, two null modifiers included.
     */
    public boolean containsReplaceable(GameItem item) {
        for (GameItem mine : sorted()) {
            if (mine == item)
                return true;
            if ((item.getReplacesItems().contains(mine.id()) ||
                 mine.getReplacesItems().contains(item.id()))
                && Objects.equals(mine.getModifier(), item.getModifier()))
                return true;
        }
        return false;
    }

    /**
     * Unlike containsReplaceable, this checks only whether a held item replaces the given one;
     * getMatching applies the same test and returns the first hit in sorted order.
     */
    public boolean containsMatchingSlot(GameItem item) {
        for (GameItem mine : sorted()) {
            if (mine == item)
                return true;
            if (mine.getReplacesItems().contains(item.id()) &&
                Objects.equals(mine.getModifier(), item.getModifier()))
                return true;
        }
        return false;
    }

    public GameItem getMatching(GameItem item) {
        for (GameItem mine : sorted()) {
            if (mine == item)
                return mine;
            if (mine.getReplacesItems().contains(item.id()) &&
                Objects.equals(mine.getModifier(), item.getModifier()))
                return mine;
        }
        return null;
    }

    public boolean contains(String itemId) {
        for (GameItem mine : sorted())
            if (mine.id().equals(itemId))
                return true;
        return false;
    }

    /**
     * Copies the ids into a hash set so each held item needs a single lookup; getAny does the same
     * and returns the first hit in sorted order.
     */
    public boolean containsAny(Collection<String> itemIds) {
        Set<String> idSet = new HashSet<String>(itemIds);
        for (GameItem mine : sorted())
            if (idSet.contains(mine.id()))
                return true;
        return false;
    }

    public GameItem getAny(Collection<String> itemIds) {
        Set<String> idSet = new HashSet<String>(itemIds);
        for (GameItem mine : sorted())
            if (idSet.contains(mine.id()))
                return mine;
        return null;
    }

    /**
     * Returns null both for an empty slot and for an index past the last slot.
     */
    public GameItem get(int index) {
        if (index >= sparse.size())
            return null;
        return sparse.get(index);
    }

    public void remove(int index) {
        sorted();
        if (index < sparse.size()) {
            GameItem mine = sparse.set(index, null);
            // Removed by reference: equal stacks can be separate objects.
            sorted().removeIf(item -> item == mine);
        }
        normalize();
    }

    /**
     * Pads the slot list with nulls up to index, so putting into slot 5 of a two-slot bag adds
     * four slots before setting slot 5. A null item only pads, and normalize then removes that
     * padding again.
     */
    public void put(int index, GameItem item) {
        if (get(index) != null)
            throw new RuntimeException("Cannot put item " + item.id() +
                                       " into slot already occupied by " +
                                       get(index).id());
        if (fixedCapacity != null && index >= fixedCapacity)
            throw new RuntimeException("Cannot put item " + item.id() +
                                       " into slot beyond the end of the bag");

        sorted();
        while (index >= sparse.size())
            sparse.add(null);
        sparse.set(index, item);
        if (item != null) {
            item.getMapsOwnedOn().add(getCurrentMapId());
            sorted().add(item);
            Collections.sort(sorted());
        }
        normalize();
    }

    /**
     * Read-only wrapper over the live slot list, so it shows later changes and includes the null
     * gaps.
     */
    public List<GameItem> getSparseView() {
        return Collections.unmodifiableList(sparse);
    }

    public List<GameItem> getSortedView() {
        return Collections.unmodifiableList(sorted());
    }

    /**
     * A fresh list in slot order without gaps, unlike getSortedView, which follows the items'
     * natural order.
     */
    public List<GameItem> getDenseView() {
        List<GameItem> dense = new ArrayList<GameItem>();
        for (GameItem item : getSparseView())
            if (item != null)
                dense.add(item);
        return dense;
    }

    private void normalize() {
        while (sparse.size() > 0 && sparse.get(sparse.size() - 1) == null)
            sparse.remove(sparse.size() - 1);
    }

    /**
     * size counts items while capacity counts slots including gaps: slots [a, null, c] give size 2
     * and capacity 3.
     */
    public int size() {
        return sorted().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int capacity() {
        return sparse.size();
    }
}
