package nortetor.app.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the list, the clicked view and its adapter position.
 */
public interface OnItemClickListener {
    void onItemClick(@NotNull RecyclerView recyclerView, @NotNull View view, int pos);
}
