package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Manager class that handles settings related to background music and highlight video generation.
 */
public class HighlightsManager extends PendingStateStore {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static HighlightsManager instance = new HighlightsManager();

    /**
     * Interface for Highlight generation listener callback.
     * Implement the 2 callbacks in this interface and pass the class that implements this interface to
     * {@link com.renriza.mobilesdk.HighlightsManager#generateHighlights(Highlight, com.renriza.mobilesdk.HighlightsManager.HighlightGenerationListener)}.
     */
    public interface HighlightGenerationListener extends ApiMarker {
        /**
         * Called when failed to generate highlights.
         */
        void onHighlightGenerationFailed(int responseCode, ErrorResponse errorResponse);
        /**
         * Called when highlights are successfully generated
         */
        void onHighlightGenerationSucceeded(HighlightStatus status);
    }

    /**
     * Interface for Background music listener callback.
     * Implement the 2 callbacks in this interface and pass the class that implements this interface to
     * {@link #retrieveBackgroundMusic(HighlightsManager.BackgroundMusicListener)}
     */
    public interface BackgroundMusicListener extends ApiMarker {
        /**
         * Called when failed to get the list of background music.
         */
        void onBackgroundMusicRetrievalFailed(int responseCode, ErrorResponse errorResponse);
        /**
         * Called when the list of background music is retrieved successfully.
         */
        void onBackgroundMusicRetrievalSucceeded();
    }

    /**
     * Interface for Highlight status listener callback.
     */
    public interface HighlightStatusListener extends ApiMarker {
        /**
         * Called when failed to get the current highlight status.
         */
        void onHighlightStatusRetrievalFailed(int responseCode, ErrorResponse errorResponse);
        /**
         * Called when the current highlight status is retrieved successfully.
         */
        void onHighlightStatusRetrievalSucceeded(HighlightStatus status);
    }

    /**
     * Enum that indicates the current highlight generation status in server
     */
    public enum HighlightStatus{
        /**
         * Each wire name equals its constant name. If a constant is renamed, keep its
         * SerializedName so server replies still parse.
         */
        @Expose @SerializedName("NOT_RUNNING") NOT_RUNNING,
        @Expose @SerializedName("ALREADY_RUNNING") ALREADY_RUNNING,
        @Expose @SerializedName("STARTED") STARTED,
        @Expose @SerializedName("NOT_ENABLED") NOT_ENABLED;
    }

    /**
     * Stays null until setBackgroundMusic is called. Until then getBackgroundMusicList returns
     * null, which is distinct from an empty list.
     */
    private ItemListResponse backgroundMusic;
    /**
     * One requester instance serves all three request methods of this singleton.
     */
    private HighlightsApiHandler highlightRequester = new HighlightsApiHandler();

    private HighlightsManager() {}

    /**
     * Get the singleton instance of HighlightsManager.
     */
    public static HighlightsManager getInstance() {
        // Always the same instance, so state such as the cached music list is shared by every
        // caller.
        return instance;
    }

    /**
     * Get the list of background music.
     * @return List<BackgroundMusic>
     * @see BackgroundMusic
     */
    public List<BackgroundMusic> getBackgroundMusicList() {
        if (backgroundMusic == null) {
            return null;
        }
        return backgroundMusic.getItems();
    }

    /**
     * Package-private so only SDK code can replace the cached list. Passing null puts the getter
     * back to returning null.
     */
    void setBackgroundMusic(ItemListResponse bgMusic) {
        backgroundMusic = bgMusic;
    }

    /**
     * The method used to download the list of background music that the current user has.
     * <p>Calls the following callback from the listener:</p>
     * <ul>
     *   <li>{@link BackgroundMusicListener#onBackgroundMusicRetrievalFailed(int, com.renriza.mobilesdk.ErrorResponse)}</li>
     *   <li>{@link BackgroundMusicListener#onBackgroundMusicRetrievalSucceeded()}</li>
     * </ul>
     */
    public void retrieveBackgroundMusic(BackgroundMusicListener listener) {
        // The key is read on every call rather than cached, so each request uses whatever key
        // PendingStateStore holds at that moment.
        String accessKey = getAccessKey();
        highlightRequester.requestBackgroundMusic(accessKey, listener);
    }

    /**
     * The method used to get the status of highlight generation.
     * <p>Calls the following callback from the listener:</p>
     * <ul>
     *   <li>{@link HighlightStatusListener#onHighlightStatusRetrievalFailed(int, com.renriza.mobilesdk.ErrorResponse)}</li>
     *   <li>{@link HighlightStatusListener#onHighlightStatusRetrievalSucceeded(com.renriza.mobilesdk.HighlightsManager.HighlightStatus)}</li>
     * </ul>
     */
    public void retrieveStatus(HighlightStatusListener listener) {
        String accessKey = getAccessKey();
        highlightRequester.requestHighlightStatus(accessKey, listener);
    }

    /**
     * The method used to request generation of a highlight video.
     * <p>Calls the following callback from the listener:</p>
     * <ul>
     *   <li>{@link HighlightGenerationListener#onHighlightGenerationFailed(int, com.renriza.mobilesdk.ErrorResponse)}</li>
     *   <li>{@link HighlightGenerationListener#onHighlightGenerationSucceeded(com.renriza.mobilesdk.HighlightsManager.HighlightStatus)}</li>
     * </ul>
     */
    public void generateHighlights(Highlight highlight, HighlightGenerationListener listener) {
        // The highlight object goes to the requester as given; no check on it or on the listener
        // is made here.
        String accessKey = getAccessKey();
        highlightRequester.requestHighlightGeneration(accessKey, highlight, listener);
    }
}
