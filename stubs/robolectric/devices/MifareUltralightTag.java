/*
 * Stand-in for a MIFARE Ultralight tag under Robolectric (a device, not to be had here): a run
 * makes a tag with a uid and the bytes of its pages; MifareUltralight.get and readPages then serve
 * those pages to the app's own reading code (connect and close as Robolectric's tag technology).
 */
package devices;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MifareUltralight.class)
public class MifareUltralightTag extends ShadowBasicTagTechnology {

    private static final int NFC_A = 1;
    private static final int MIFARE_ULTRALIGHT = 9;
    private static final Map<String, byte[]> memories = new HashMap<>();

    private Tag tag;

    /** A tag with the uid whose memory, from page 0 on, holds the bytes. */
    public static Tag tag(byte[] uid, byte[] memory) {
        memories.put(Arrays.toString(uid), memory);
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, uid),
                ClassParameter.from(int[].class, new int[]{NFC_A, MIFARE_ULTRALIGHT}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected static MifareUltralight get(Tag tag) {
        if (!memories.containsKey(Arrays.toString(tag.getId()))) {
            return null;
        }
        MifareUltralight mifare = Shadow.newInstanceOf(MifareUltralight.class);
        ((MifareUltralightTag) Shadow.extract(mifare)).tag = tag;
        return mifare;
    }

    /** Four pages of four bytes from the offset; pages past the end read as zeros. */
    @Implementation
    protected byte[] readPages(int pageOffset) throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        byte[] memory = memories.get(Arrays.toString(tag.getId()));
        byte[] pages = new byte[16];
        // Bytes past the end of the memory stay zero, whereas a real Ultralight wraps a read that
        // runs past its last page back round to page 0.
        for (int i = 0; i < pages.length && pageOffset * 4 + i < memory.length; i++) {
            pages[i] = memory[pageOffset * 4 + i];
        }
        return pages;
    }
}
