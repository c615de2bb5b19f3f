/*
 * Base RecyclerView adapter that holds a list, binds rows and sends row clicks to one
 * OnItemClickListener. Subclasses supply onCreateViewHolder and fillHolder. onBindViewHolder calls
 * bindHolder, which tags the row's root view with its position and sets this adapter as its click
 * listener before fillHolder runs. That order lets onClick read the position back from the tag.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter implements View.OnClickListener{
    private ArrayList<T> items;
    private OnItemClickListener itemClickListener;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires every holder a subclass creates in onCreateViewHolder to be an
        // ItemHolder.
        bindHolder((ItemHolder) holder, position);
    }
    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        // Only Integer tags, such as the ones bindHolder sets, reach the listener. Clicks made
        // before a listener is set are dropped.
        if (obj!=null && obj instanceof Integer && itemClickListener!=null){
            itemClickListener.onItemClick(v, (Integer)obj);
        }
    }
    /**
     * Raw list size, kept apart from getItemCount so that subclasses which add extra rows can
     * still read the real data count.
     */
    protected int dataSize() {
        return items==null ? 0 : items.size();
    }
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    public void setItems(ArrayList<T> items) {
        // Stores the list without refreshing any rows, so callers must notify the adapter
        // themselves.
        this.items= items;
    }
    public T getItem(int index){
        // Out-of-range indexes and a null list give null rather than throwing.
        return (index >=0 && index< dataSize()) ? items.get(index) : null;
    }
    public void bindHolder(ItemHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        fillHolder(holder, position);
    }
    @Override
    public int getItemCount() {
        return items==null ? 0 : items.size();
    }
    protected abstract void fillHolder(ItemHolder holder, int position);
    public interface OnItemClickListener{
        public void onItemClick(View view, int pos);
    }
}
