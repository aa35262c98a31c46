/*
 * Keeps a single text draft in one no-backup file, encrypted with AES-GCM under a 256-bit key
 * generated inside the Android Keystore. save creates the key on first use and writes byte 1, the
 * IV length, the IV, then ciphertext with its tag. read parses that layout with the existing key,
 * and delete removes both the file and the key. The alias bytes are passed as associated data on
 * both the encrypt and decrypt paths.
 */
package com.syrilin.socialbeta;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** One private draft, encrypted with a non-exportable Android Keystore key. */
final class DraftStore {
    /**
     * The limit counts UTF-16 chars, and UTF-8 needs at most 3 bytes per char. So 10,000 chars
     * encode to at most 30,000 bytes, well inside read's 50,000-byte cap.
     */
    static final int MAX_CHARS = 10_000;
    private static final String ALIAS = "yz_social_device_note_v1";
    private final AtomicFile file;

    DraftStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "draft.v1"));
    }

    private KeyStore keyStore() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    private synchronized SecretKey key(boolean create) throws Exception {
        KeyStore store = keyStore();
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        // read passes create=false, so a missing key fails loudly instead of silently generating a
        // new key that could never decrypt the existing file.
        if (!create) throw new IllegalStateException("Missing local key");
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    synchronized String read() throws Exception {
        final byte[] data;
        try {
            data = file.readFully();
        } catch (FileNotFoundException absent) {
            return "";
        }
        // The smallest valid record is an empty draft: 2 header bytes + 12 IV bytes + a 16-byte
        // tag = 30 bytes. The second byte must be 12 because the IV is always read as 12 bytes.
        if (data.length < 30 || data.length > 50_000 || data[0] != 1 || data[1] != 12) {
            throw new IllegalStateException("Invalid local note");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).position(2);
        byte[] iv = new byte[12], payload = new byte[buffer.remaining() - 12];
        buffer.get(iv); buffer.get(payload);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(payload), StandardCharsets.UTF_8);
    }

    synchronized void save(String text) throws Exception {
        if (text.length() > MAX_CHARS) throw new IllegalArgumentException("Too long");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] payload = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        if (iv.length != 12) throw new IllegalStateException("Unexpected IV");
        FileOutputStream output = file.startWrite();
        try {
            output.write(ByteBuffer.allocate(2 + iv.length + payload.length)
                .put((byte) 1).put((byte) iv.length).put(iv).put(payload).array());
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial output and leaves the previous file in place. The
            // error is then rethrown to the caller.
            file.failWrite(output);
            throw error;
        }
    }

    synchronized void delete() throws Exception {
        file.delete();
        // Deleting the key as well makes any leftover copy of the file undecryptable. The next
        // save generates a fresh key.
        keyStore().deleteEntry(ALIAS);
    }
}
