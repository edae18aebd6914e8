/*
 * Edits a sound data field through a Play/Stop button. The format check asks the Java sound API to
 * identify the audio format. If the bytes are not loaded yet, a click loads them on the IO thread
 * pool while a modal loading dialog runs, and playback then runs in a PlayWorker on the same pool.
 * The button text doubles as the state: while it reads "stop", another click stops playback.
 * diagCanceledCounter ties each load result to the dialog session that started it, so playback
 * starts only if that dialog was still open when loading finished.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.AudioPlayer;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.log4j.Level;

class DataFieldEditorSound extends DataFieldEditorWithButton {
    private JButton         playerBut;
    private PlayWorker      playWorker;
    /**
     * One loading dialog is reused for every load; a new message label is added to its content
     * each time.
     */
    private final OkCancelDialog loadingCancelDialog = new OkCancelDialog(getEditor().getDataTableEditor().getOwner(),
                                                            Pres.get().getString("elLoading"), true, true, false);
    /**
     * Increased each time the loading dialog closes. A load worker copies the value when it starts
     * and plays only if the value is unchanged in done. For example, if the copy is 0 and the user
     * closes the dialog, the counter becomes 1, so done sees 0 != 1 and resets the button instead
     * of playing.
     */
    private int             diagCanceledCounter = 0;
    
    @Override
    protected void testFileFormat(byte[] b) throws IOException {
        try {
            // Only an unsupported format is reported with the localized message; other I/O errors
            // propagate unchanged.
            AudioSystem.getAudioFileFormat(new ByteArrayInputStream(b));
        } catch (UnsupportedAudioFileException ex) {
            throw new IOException(Pres.get().getString("dteUnsupportedSoundFile"), ex);
        }
    }
    
    public DataFieldEditorSound(DataEditor dataEditor, ContextManager cm, Context defaultContext) {
        super(dataEditor, cm, defaultContext);
    }
    
    @Override
    protected void initActionButton() {
        // The button is usable only when there are bytes or an id to load them from.
        if (getData().getData() == null && getData().getId() == null) {
            getActionButton().setEnabled(false);
        } else {
            getActionButton().setEnabled(true);
        }
    }

    public int getDiagCanceledCounter() {
        return diagCanceledCounter;
    }
    
    @Override
    protected JButton createActionButton() {
        playerBut = new JButton();
        playerBut.setText(Pres.get().getString("dtePlay"));
        playerBut.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getData().getData() == null && getData().getId() == null) {
                    return;
                }
                
                // The button text serves as the playing state.
                if (playerBut.getText().equals(Pres.get().getString("dteStop"))) {
                    stopPlaying();
                    return;
                }
                
                playerBut.setText(Pres.get().getString("dteStop"));
                
                if (getData().getData() == null && getData().getId() != null) {
                    SwingWorker sw = new SwingWorker<Integer, Object>() {
                        @Override
                        public Integer doInBackground() {
                            // The counter is copied before loading, so a dialog that closes during
                            // the load changes the current value but not this copy.
                            Integer counter = getDiagCanceledCounter();
                            if (getData().getId() != null && getData().getData() == null) {                                
                                try {
                                    loadData();                                    
                                } catch (Exception ex) {
                                    // On failure the worker returns null, so done does nothing;
                                    // the error, closing the dialog and resetting the button are
                                    // all handled here.
                                    ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null,
                                            Pres.get().getString("dteFailedLoadFile"), ex);                                    
                                    loadingCancelDialog.dispose();
                                    playerBut.setText(Pres.get().getString("dtePlay"));
                                    return null;
                                }
                            }
                            
                            return counter;
                        }
                        
                        @Override
                        public void done() {
                            try {
                                // get() is unboxed and compared numerically; a successful load
                                // normally ends done while the modal dialog is still running, so
                                // the counter has not been increased yet.
                                if (get() != null && (get() == getDiagCanceledCounter())) {                                    
                                    loadingCancelDialog.dispose();
                                    playSound();
                                } else if (get() != null) {
                                    playerBut.setText(Pres.get().getString("dtePlay"));
                                }
                            } catch (Exception ex) {
                                throw new IllegalStateException(ex);
                            }
                        }
                    };
                    
                    ComponentHelper.getIoThreadPool().submit(sw);
                    
                    JLabel lab = new JLabel(Pres.get().getString("dteDataBeingLoaded"));
                    lab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    
                    loadingCancelDialog.getContentPane().add(lab, BorderLayout.CENTER);
                    loadingCancelDialog.run();

                    // Increased after run returns, whichever way the dialog was closed.
                    diagCanceledCounter++;
                } else {
                                        
                    // The bytes are already present, so playback starts at once.
                    playSound();
                }
            }
        });
        
        return playerBut;
    }
    
    private void playSound() {
        // Each play replaces the worker reference, so stopPlaying affects only the most recent
        // playback.
        playWorker = new PlayWorker();
        ComponentHelper.getIoThreadPool().submit(playWorker);
    }
    
    public void stopPlaying() {
        if (playWorker != null) {
            playWorker.interrupt();
        }
    }
    
    @Override
    public void onCellGetValue() {
        // Stops playback when the table takes the cell's value.
        stopPlaying();
    }
    
    /**
     * Plays the field's bytes on an IO thread; done resets the button text when playback ends or
     * the worker is cancelled.
     */
    private class PlayWorker extends SwingWorker {
        private AudioPlayer player;
        
        @Override
        public Object doInBackground() {
            try {
                player = new AudioPlayer(getData().getData());
                playerBut.setText(Pres.get().getString("dteStop"));
                player.play();
            } catch (Exception ex) {
                ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null,
                        Pres.get().getString("dteErrorPlayingAudio"), ex);
            }
            
            return null;
        }
        
        @Override
        public void done() {
            playerBut.setText(Pres.get().getString("dtePlay"));
        }
        
        public void interrupt() {
            // The player exists only once doInBackground has created it; the worker is cancelled
            // in either case.
            if (player != null) {
                player.stop();
                playerBut.setText(Pres.get().getString("dtePlay"));
            }
            cancel(true);
        }
    }
}
