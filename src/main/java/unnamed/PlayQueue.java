/*
 * Holds one process-wide queue of media entries, with a cursor made of currentItem and
 * currentIndex. An entry counts as a duplicate if it is equal to a listed one or has the same file
 * name. After add and remove, setCurrent recomputes currentIndex from currentItem so the index
 * follows the item's new position. next and previous wrap around the ends, and randomItem jumps to
 * a random index. The next, previous and randomItem methods move only currentIndex and leave
 * currentItem as it was.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Random;

public class PlayQueue {

    private static PlayQueue instance = new PlayQueue();

    private PlayQueue(){
        items = new ArrayList<>();
    }

    public static PlayQueue getInstance(){
        return instance;
    }

    private ArrayList<MediaEntry> items;

    /**
     * Starts at 0. Becomes -1 when the current item is null or not in the queue.
     */
    private int currentIndex;

    private MediaEntry currentItem;

    /**
     * Returns the live list. Changes made through it skip deduplication and index refresh until
     * resetCurrent is called.
     */
    public ArrayList<MediaEntry> getItems() {
        return items;
    }

    public void addAll(ArrayList<MediaEntry> items){
        if(items != null){
            for (MediaEntry item : items) {
                add(item);
            }
        }
    }

    /**
     * Recomputes currentIndex for the current item, for example after the list was changed
     * directly.
     */
    public void resetCurrent(){
        setCurrent(getCurrent());
    }

    public void add(MediaEntry entry){
        if(!contains(entry)){
            items.add(entry);
            // For example, if X was made current before it was queued, its index was -1. Adding X
            // makes the index X's new position.
            setCurrent(currentItem);
        }
    }

    public boolean contains(MediaEntry entry){
        if(entry == null|| items.size() == 0){
            return false;
        }
        // Two different objects with the same file name count as the same entry.
        return items.contains(entry) ? true : hasSamePath(entry);
    }

    private boolean hasSamePath(MediaEntry entry){
        for (MediaEntry item : items)
            if(item.getFileName().equals(entry.getFileName()))
                return true;
        return false;
    }

    public boolean remove(MediaEntry entry){
        boolean isRemove = false;
        if(contains(entry)){
            isRemove = items.remove(entry);
            if(isRemove){
                setCurrent(currentItem);// 刷新索引
            }
        }
        return isRemove;
    }

    /**
     * Only the list is emptied. currentItem and currentIndex keep their values until the next
     * setCurrent.
     */
    public void clear(){
        this.items.clear();
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    public int indexOf(MediaEntry entry){
        if(contains(entry)){
            for(int i = 0 ; i < items.size() ; i++ ){
                // The first entry with the same file name wins.
                if(items.get(i).getFileName().equals(entry.getFileName()))
                    return i;
            }
        }
        return -1;
    }

    public MediaEntry getItem(int index){
        return isOutOfRange(index) ? null : items.get(index);
    }

    public void setCurrent(MediaEntry current){
        currentItem = current;
        // Gives -1 for a null entry or one not in the queue.
        currentIndex = indexOf(current);
    }

    public MediaEntry getCurrent(){
        return currentItem;
    }

    public MediaEntry randomItem(){
        if(items.size() == 0)
            return null;
        Random random = new Random();
        do{
            // nextInt(size) returns 0 to size-1. The chosen index becomes currentIndex, but
            // currentItem is not changed.
            currentIndex = random.nextInt(items.size());
        }while (isOutOfRange(currentIndex));
        return getItem(currentIndex);
    }

    public MediaEntry next(){
        // For example, with 3 items and index 2, the index becomes 3, which is out of range, so it
        // wraps to 0. From -1 the index goes to 0. On an empty queue, 0 is out of range, so
        // getItem returns null.
        currentIndex+=1;
        if(isOutOfRange(currentIndex)){
            currentIndex = 0;
        }
        return getItem(currentIndex);
    }

    public boolean isEmpty(){
        return size() == 0;
    }

    public int size(){return items.size();}

    public MediaEntry previous(){
        // For example, with 3 items and index 0, the index becomes -1 and wraps to 2. On an empty
        // queue it stays -1 and the result is null.
        currentIndex -= 1;
        if(isOutOfRange(currentIndex)){
            currentIndex = items.size() - 1;
        }
        return getItem(currentIndex);
    }

    private boolean isOutOfRange(int index){
        return index < 0 || index > items.size() - 1;
    }
}
