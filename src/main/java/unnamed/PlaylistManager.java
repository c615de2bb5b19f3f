/*
 * Holds one named playlist of media entries for the whole process, with a cursor. Entries are
 * deduplicated by file name only. setCurrent finds the item's index by file name, and next steps
 * forward with wraparound. Unlike PlayQueue, add and remove do not recompute currentIndex, so it
 * can point at a shifted slot until setCurrent is called again.
 */
package unnamed;

import java.util.ArrayList;

public class PlaylistManager {

    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static PlaylistManager instance = new PlaylistManager();

    private PlaylistManager(){
        items = new ArrayList<>();
    }

    public static PlaylistManager getInstance(){
        return instance;
    }

    private ArrayList<MediaEntry> items;

    private int currentIndex;

    private MediaEntry currentItem;

    private String name;

    private void setCurrentIndex(int index){
        this.currentIndex = index;
    }

    public void setCurrent(MediaEntry current){
        currentItem = current;
        // Set to -1 when current is null or has no matching file name.
        setCurrentIndex(indexOf(current));
    }

    public MediaEntry getCurrent(){
        return currentItem;
    }


    /**
     * An entry whose file name is already listed is skipped. The cursor index is not refreshed.
     */
    public void add(MediaEntry entry){
        if(!contains(entry)){
            items.add(entry);
        }
    }

    public void remove(MediaEntry entry){
        if(contains(entry)){
            // The presence check uses file names, but the removal itself uses the list's equals
            // match.
            items.remove(entry);
        }
    }

    public void addAll(ArrayList<MediaEntry> entries){
        if(entries == null){
            return;
        }
        for (MediaEntry entry : entries) {
            add(entry);
        }
    }

    public boolean contains(MediaEntry entry){
        if(entry == null || items.size() == 0){
            return false;
        }
        for (MediaEntry i : items) {
            if(entry.getFileName().equals(i.getFileName()))
                return true;
        }
        return false;
    }

    /**
     * Valid indexes run from 0 to size-1. Every index is out of range on an empty list.
     */
    public boolean isOutOfRange(int index){
        return index < 0 || index > items.size() - 1;
    }

    public int indexOf(MediaEntry entry){
        if(entry == null){
            return -1;
        }
        for(int i = 0 ; i < items.size() ; i++){
            if(entry.getFileName().equals(items.get(i).getFileName())){
                return i;
            }
        }
        return -1;
    }

    public MediaEntry getItem(int index){
        if(isOutOfRange(index)){
            return null;
        }else{
            return items.get(index);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<MediaEntry> getItems(){
        return items;
    }

    public MediaEntry next(){
        // For example, with 2 items and index 1, the index becomes 2 and wraps to 0. currentItem
        // is left unchanged.
        currentIndex+=1;
        if(isOutOfRange(currentIndex)){
            currentIndex = 0;
        }
        return getItem(currentIndex);
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    /**
     * The name and the cursor keep their values.
     */
    public void clear(){
        this.items.clear();
    }

    public int size(){
        return items.size();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
