package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.allelia.learnsing.R;

/** Binding of share_download: my songs to upload, the server's songs, order and pages. */
public class ShareDownloadBinding extends BaseBinding {
    /**
     * Both lists arrive without adapters or layout managers; whoever shows the screen must set
     * them before rows appear.
     */
    @NonNull public final RecyclerView createdSongsList;
    @NonNull public final RecyclerView sharedSongsList;
    @NonNull public final View collapsedListView;
    @NonNull public final View loadingIndicator;
    @NonNull public final View hideListButton;
    @NonNull public final View showListButton;
    @NonNull public final View nextPageButton;
    @NonNull public final View previousPageButton;
    @NonNull public final Spinner sortSpinner;

    private ShareDownloadBinding(@NonNull View root) {
        super(root);
        createdSongsList = root.findViewById(R.id.created_songs_list);
        sharedSongsList = root.findViewById(R.id.shared_songs_list);
        collapsedListView = root.findViewById(R.id.collapsed_list_view);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        hideListButton = root.findViewById(R.id.hide_list_button);
        showListButton = root.findViewById(R.id.show_list_button);
        nextPageButton = root.findViewById(R.id.next_page_button);
        previousPageButton = root.findViewById(R.id.previous_page_button);
        sortSpinner = root.findViewById(R.id.sort_spinner);
    }

    @NonNull
    public static ShareDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        // Same unattached inflation as the other bindings; the caller adds the root to its
        // container.
        return new ShareDownloadBinding(inflater.inflate(R.layout.share_download, null, false));
    }
}
