/*
 * Shows the timelapse GIF of a finished challenge run and walks the player through uploading it. A
 * score with an empty local id first gets a player name, a hashed player id and a random local id,
 * and a background thread adds timelapse data and saves the score before raising suffixReady. tick
 * waits for that flag, opens the GIF if its file exists and asks once whether to upload. An upload
 * sends the image first, stores its URL and page in the score, then sends the score, with the
 * image step filling the progress bar from 0 to 0.5 and the score step from 0.5 to 1. Success
 * offers the leaderboard, while failure or cancel shows a message and then offers to open the GIF
 * locally.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.LaunchConfig;
import assets.Strings;

import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.Future;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.launcher.upload.DelegatingImageUpload;
import net.dorneto.inceptus.frontend.launcher.upload.ICallback;
import net.dorneto.inceptus.frontend.launcher.upload.ImageResponse;
import net.dorneto.inceptus.frontend.launcher.upload.ImageUpload;
import net.dorneto.inceptus.frontend.launcher.upload.ScoreUpload;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.frontend.save.Analytics;
import net.dorneto.inceptus.frontend.util.AnimatedGIF;
import net.dorneto.inceptus.frontend.util.HighScores;
import net.dorneto.inceptus.frontend.util.TimelapseSuffix;
import net.dorneto.inceptus.logic.layer.ProgressLayer;
import net.dorneto.inceptus.logic.layer.SelfDrawnLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.util.Challenge;
import net.dorneto.inceptus.util.ChallengeScore;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.Version;
import net.dorneto.inceptus.view.Pindxed;

import platform.PlatformAPI;

public class ChallengeGIFLayer extends SelfDrawnLayer {

    /**
     * The score being shown, filled in and changed here and saved through HighScores after each
     * change.
     */
    private ChallengeScore score;
    private File scoreFile;
    /**
     * Null until tick finds the image file after the suffix step, and draw shows a processing
     * message until then.
     */
    private AnimatedGIF gif;
    /**
     * Set once the upload question has been shown, so tick asks only once.
     */
    private boolean uploadAsked;
    /**
     * The running image or score upload, kept so the cancel key can cancel it, and replaced when
     * the score step starts.
     */
    private Future<?> upload;
    /**
     * Non-null only while the upload progress layer is pushed; closeProgressLayer pops it and
     * clears the field.
     */
    private ProgressLayer progressLayer;
    private ProgressLayer.ListeningProvider progressProvider;
    /**
     * Written by the background thread and read by tick on the game loop, hence volatile; true
     * means the score has been prepared and saved.
     */
    private volatile boolean suffixReady = false;

    public ChallengeGIFLayer(final GameEngine engine, File scoreFile, final ChallengeScore score,
                             String playerName) {
        super(engine);

        this.score = score;
        // An empty localId marks a score not yet set up here, while a score with an id was already
        // processed and saved, so it is ready at once.
        if (score.localId.equals("")) {
            score.playerName = playerName;
            if (score.playerName.equals(""))
                score.playerName = "Anonymous";
            // The id is derived from the name, so it must come after the Anonymous fallback.
            score.playerId = generatePlayerId(score.playerName);

            score.localId = UUID.randomUUID().toString();

            // generate the timelapse metadata in the background, add it to
            // the score and then save the score
            suffixReady = false;
            // suffixReady is still set when suffix throws IOException, so the layer goes on; an
            // exception from saveScore ends the thread with the flag left false.
            new Thread() {
                @Override
                public void run() {
                    try {
                        new TimelapseSuffix().suffix(score);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    saveScore(score);
                    suffixReady = true;
                }
            }.start();
        } else {
            suffixReady = true;
        }
    }

    /**
     * Hashes the analytics UUID and the player name joined by '|' into a 32-digit lowercase hex
     * string, so the same install and name always give the same id.
     */
    private static String generatePlayerId(String playerName) {
        String unhashedId = Analytics.getInstance().getUuid() + "|" + playerName;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(unhashedId.getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number, so toString(16) never adds a minus
            // sign.
            BigInteger n = new BigInteger(1, hash);
            String id = n.toString(16);
            // toString drops leading zeros, so this pads back to the 32 hex digits of a 16-byte
            // digest; a hash starting with byte 0x0a gives 31 digits and gets one '0'.
            while (id.length() < 32)
                id = '0' + id;
            return id;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if the digest or the encoding is unavailable; the name stays readable here
        // instead of hashed.
        return "unknown|" + playerName;
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        // Also pops the progress layer so it does not stay on the stack once this layer is gone.
        closeProgressLayer();
    }

    private void closeProgressLayer() {
        if (progressLayer != null) {
            engine.popLayer(progressLayer);
            progressLayer = null;
        }
    }

    /**
     * The IOException from the store is rethrown unchecked, so the background thread and upload
     * callbacks need no handler.
     */
    private static void saveScore(ChallengeScore score) {
        try {
            HighScores.getInstance().put(score);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void draw(LayerView<?> view) {
        super.draw(view);

        graphics.setColor(palette.getColor(0));
        // Fills palette colour 0 over the rectangle from (-320,-192) to (640,384).
        graphics.fillRect(-320, -192, 960, 576);
        if (gif != null)
            graphics.drawImage(gif.currentFrame(), null, null);
        else {
            // Shifting by 4 changes the dot count every 16 frames; frame 40 gives 2, and 2 % 3
            // picks the three-dot string.
            int dots = viewDrawer.getFrameNum() >> 4;
            String str = processingStrs[dots % 3];
            palette.drawString(graphics, view.getFont(), str, 160, 88,
                    Pindxed.WHITE_TEXT, true);
        }
    }

    /**
     * All three strings have the same length, with spaces standing in for the missing dots.
     */
    private static final String[] processingStrs = new String[] {
        "Processing GIF.  ",
        "Processing GIF.. ",
        "Processing GIF...",
    };

    @Override
    public void tick() {
        super.tick();

        // The GIF is opened only once the background suffix step and save have finished, and
        // only if there is one: a score whose timelapse was missing keeps an empty path.
        if (gif == null && suffixReady && new File(score.imageFile).isFile()) {
            try {
                // Any load failure is rethrown unchecked from the tick.
                gif = new AnimatedGIF(new File(score.imageFile).toURL());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Asks once the score is ready, even when no GIF was opened: yes starts the upload, no
        // goes straight to offering the GIF.
        if (suffixReady && !uploadAsked) {
            MenuLayer.confirm(engine, Strings.get("ui/challenges:upload"),
                    new MenuLayer.ConfirmCallback() {
                @Override
                public void run(boolean confirmed) {
                    if (confirmed)
                        startUpload();
                    else
                        offerToViewGif();
                }
            });
            uploadAsked = true;
        }
    }

    @Override
    public void stealthTick() {
        super.stealthTick();

        if (progressProvider != null) {
            // Add a tiny bit of artificial progress.
            double currProgress = progressProvider.getProgress();
            double delta = 0.002;
            progressProvider.progress(currProgress + (1 - currProgress) * delta);
        }
    }

    @Override
    public boolean onKeyUp(Key key) {
        // Once an upload has started, a cancel key calls cancel on it with interruption and is
        // consumed instead of reaching the base layer.
        if (key.isCancel() && upload != null) {
            upload.cancel(true);
            return true;
        }
        return super.onKeyUp(key);
    }

    /**
     * The end of a declined or failed upload: it asks whether to open the local GIF and pops this
     * layer whatever the answer.
     */
    private void offerToViewGif() {
        closeProgressLayer();
        MenuLayer.confirm(engine, Strings.get("ui/challenges:viewGif"), new MenuLayer.ConfirmCallback() {
            @Override
            public void run(boolean confirmed) {
                if (confirmed)
                    PlatformAPI.openWebPage(new File(score.imageFile).toURI().toString());
                engine.popLayer(ChallengeGIFLayer.this);
            }
        });
    }

    /**
     * Reached after the score upload has stored remoteId, which the leaderboard query selects.
     */
    private void offerToViewLeaderboard() {
        closeProgressLayer();
        MenuLayer.confirm(engine, Strings.get("ui/challenges:viewLeaderboard"), new MenuLayer.ConfirmCallback() {
            @Override
            public void run(boolean confirmed) {
                if (confirmed) {
                    // With remoteId 42 this gives id=42; dev mode then adds the dev and cheats
                    // flags, and any unofficial mods string adds show_mods.
                    String query = "id=" + Long.toString(score.remoteId);
                    if (LaunchConfig.devMode()) {
                        query += "&show_dev=true&show_cheats=true";
                    }
                    if (!Version.getUnofficialGameplayModsString().equals("")) {
                        query += "&show_mods=true";
                    }
                    PlatformAPI.openWebPage(LaunchConfig.leaderboards() + "?" + query);
                }
                engine.popLayer(ChallengeGIFLayer.this);
            }
        });
    }

    /**
     * The title and the description below are sent with the image in uploadImage.
     */
    protected String generateImageTitle() {
        return "Lenna's Inception - " + Challenge.fromBoardId(score.board).name + " Challenge by " + score.playerName;
    }

    /**
     * One line each for result and date, challenge, coins, duration, element count and seed, then
     * a win or death sign-off.
     */
    protected String generateImageDescription() {
        String descr = score.playerName + " " + (score.win ? "won" : "died") + " on " + score.getFormattedDate() + "\n" +
                "Challenge: " + Challenge.fromBoardId(score.board).name + "\n" +
                "Coins: " + score.coins + "\n" +
                "Time: " + score.getFormattedDuration() + "\n" +
                "Elements: " + score.artifacts.size() + "\n" +
                "Seed: " + score.seed + "\n";

        if (score.win)
            descr += "\nCongratulations " + score.playerName + "!";
        else
            descr += "\nRIP " + score.playerName + "...";
        return descr;
    }

    private void startUpload() {
        // The provider never reports complete, so the overlay stays until closeProgressLayer pops
        // it.
        progressProvider = new ProgressLayer.ListeningProvider() {
            @Override
            public boolean isComplete() {
                return false;
            }
        };
        engine.pushLayer(progressLayer = new ProgressLayer(engine, Strings.get("ui/challenges:uploading"),
                progressProvider) {
            @Override
            public boolean isShowBox() {
                return true;
            }

            @Override
            public boolean hasBackground() {
                return false;
            }

            @Override
            public boolean onKeyUp(Key key) {
                // Key releases on the overlay are forwarded here so cancel still reaches the
                // upload.
                return ChallengeGIFLayer.this.onKeyUp(key);
            }
        });
        uploadImage();
    }

    private void uploadImage() {
        final File timelapseFile = new File(score.imageFile);
        // A one-element array lets the callback reach the upload object, which does not exist yet
        // while the callback is being built.
        final ImageUpload[] imgUpload = new ImageUpload[1];
        imgUpload[0] = new DelegatingImageUpload(timelapseFile, generateImageTitle(), generateImageDescription(),
                new ICallback<ImageResponse>() {
            @Override
            public void progress(double progress, double total) {
                System.out.println(String.format("Image upload progress: %f%%", progress*100.0));
                // The image step fills the first half of the bar: progress 0.6 shows as 0.3.
                progressProvider.progress(progress * 0.5);
            }

            @Override
            public void completed(ImageResponse response) {
                System.out.println(response.toString());
                score.imageURL = response.url;
                score.imagePage = response.page;
                progressProvider.progress(0.5);
                // Saved before the score step, so the image URL is kept even if that step fails.
                saveScore(score);
                uploadScore();
            }

            @Override
            public void failed(UnirestException e) {
                String errMsg;
                // The message is chosen by comparing the file size with the uploader's limit, not
                // by the exception.
                if (timelapseFile.length() > imgUpload[0].getMaxFileSize()) {
                    errMsg = Strings.get("ui/challenges:gifTooLarge");
                } else {
                    errMsg = Strings.get("ui/challenges:uploadFailed");
                }

                e.printStackTrace();
                uploadAborted(errMsg);
            }

            @Override
            public void cancelled(){
                uploadAborted(Strings.get("ui/challenges:uploadCancelled"));
            }
        });
        upload = imgUpload[0]; // Pass the result as a future for easy cancel support
        imgUpload[0].start();
    }

    private void uploadScore() {
        ScoreUpload upload = new ScoreUpload(score, new ICallback<Long>() {
            @Override
            public void progress(double progress, double total) {
                System.out.println(String.format("Score upload progress: %f%%", progress*100.0));
                // The score step fills the second half: progress 0.4 shows as 0.7.
                progressProvider.progress(0.5 + progress * 0.5);
            }

            @Override
            public void completed(Long remoteId) {
                assert remoteId != null;
                score.remoteId = remoteId;
                // Saving the remote id keeps the leaderboard link with this score.
                saveScore(score);
                offerToViewLeaderboard();
            }

            @Override
            public void failed(UnirestException e) {
                uploadAborted(Strings.get("ui/challenges:scoreUploadFailed"));
            }

            @Override
            public void cancelled() {
                uploadAborted(Strings.get("ui/challenges:uploadCancelled"));
            }
        });
        this.upload = upload; // Pass the result as a future to support cancel
        upload.start();
    }

    /**
     * The shared exit for failure or cancel of either step: once the message box is dismissed, the
     * player is offered the local GIF.
     */
    private void uploadAborted(String errMsg) {
        closeProgressLayer();
        engine.pushLayer(new TextBoxLayer(engine, errMsg) {
            @Override
            public void onRemoved() {
                super.onRemoved();
                offerToViewGif();
            }
        });
    }
}
