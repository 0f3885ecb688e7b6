package com.kakao.fotolab.corinne.gl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Compiled programs of one GLContext, shared by source pair. Identical shaders (the basic copy
 * shaders of the outputs, renderers and filters) are compiled once. Each getProgram() takes a
 * reference and each evict() gives one back; the program is deleted when the last one is given
 * back. Must be used on the GL thread.
 */
public class GLProgramManager {

    private final Map<String, Entry> mPrograms = new HashMap<>();

    /**
     * Returns the shared program for this pair, compiling it on first use. Throws
     * IllegalArgumentException from GLProgram when the shaders do not compile or link.
     */
    public GLProgram getProgram(String vertexShader, String fragmentShader) {
        // NUL cannot appear in shader source, so it separates the two sources unambiguously.
        final String key = vertexShader + '\0' + fragmentShader;
        Entry entry = mPrograms.get(key);
        if (entry == null) {
            entry = new Entry(new GLProgram(vertexShader, fragmentShader));
            mPrograms.put(key, entry);
        }
        entry.refCount++;
        return entry.program;
    }

    /**
     * Gives back one reference. Programs not handed out by this manager, or already deleted by
     * release(), are ignored.
     */
    public void evict(GLProgram program) {
        if (program == null) {
            return;
        }
        for (Iterator<Entry> it = mPrograms.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.program == program) {
                if (--entry.refCount <= 0) {
                    entry.program.delete();
                    it.remove();
                }
                return;
            }
        }
    }

    /**
     * Deletes every program, whatever its references.
     */
    public void release() {
        for (Entry entry : mPrograms.values()) {
            entry.program.delete();
        }
        mPrograms.clear();
    }

    private static class Entry {
        final GLProgram program;
        int refCount;

        Entry(GLProgram program) {
            this.program = program;
        }
    }
}
