/*
 * Reads and edits the media stream list of one Participant in place. Every method works on the
 * list returned by participant.streams(), so edits act on whatever list that call hands back.
 * Lookups by type scan in list order and stop at the first match. Insertion and removal by
 * instance rely on MediaStream.equals.
 */
package com.calvofen.sdk.models.v2;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.Participant;

import java.util.List;

@AnnotationModel(service = AnnotationServiceType.SessionService, slug = "android-client-sdk-model-participantmediastreamhandler")
public class ParticipantMediaStreamHandler {

    private Participant participant;

    public ParticipantMediaStreamHandler(Participant participant) {
        this.participant = participant;
    }

    public boolean has(MediaStreamType type) {
        for (MediaStream stream : participant.streams()) if (type.equals(stream.getType()))
            return true;
        return false;
    }

    /**
     * Returns null when no stream has the given type. The type must not be null, because equals is
     * called on it.
     */
    public MediaStream getFirst(MediaStreamType type) {
        for (MediaStream stream : participant.streams()) if (type.equals(stream.getType()))
            return stream;
        return null;
    }

    /**
     * An equal stream already in the list is replaced by the new instance, which moves to the end
     * of the list. With no equal stream, the new one is appended. Either way the participant is
     * returned.
     */
    public Participant insertOrUpdate(MediaStream newStream) {
        List<MediaStream> streams = participant.streams();
        boolean exists = false;

        for (MediaStream stream : streams) {
            if (stream.equals(newStream)) {
                exists = true;
                break;
            }
        }

        //If it doesn't exists, add it to the list. If it exists, we first remove it so that
        //its properties overridden by the new instance
        if(!exists) {
            streams.add(newStream);
        } else {
            // List.remove drops only the first equal element, so any later duplicates stay in the
            // list alongside the new instance.
            streams.remove(newStream);
            streams.add(newStream);
        }

        return participant;
    }

    public Participant removeAllStreams() {
        participant.streams().clear();
        return participant;
    }

    /**
     * Removes only the first element equal to stream and returns whether one was found.
     */
    public boolean remove(MediaStream stream) {
        return participant.streams().remove(stream);
    }

    public boolean remove(MediaStreamType type) {
        MediaStream mediaStream = null;
        List<MediaStream> streams = participant.streams();

        for (MediaStream stream : streams) {
            if (type.equals(stream.getType())) {
                mediaStream = stream;
                break;
            }
        }
        //Remove the first stream of the given type from the list of streams
        if (mediaStream != null) {
            streams.remove(mediaStream);
            return true;
        }
        return false;
    }
}
