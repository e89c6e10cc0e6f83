package com.lanravo.util;

/**
 * Ring buffer of the last n key codes, used to detect when a given sequence was just typed.
 */
public class KeySequence
{
    public KeySequence(int n)
    {
        // Slots start null until filled, so a check before n presses compares against null and
        // fails.
        lastKeys = new Integer[n];
        head = 0;
    }

    /**
     * Adds a key press to the history
     * @param keycode Code of a key pressed
     */
    public void addKeyPress(int keycode)
    {
        lastKeys[head] = keycode;
        // head always points at the oldest entry, which is the next slot to overwrite.
        head = (head + 1) % lastKeys.length;
    }

    /**
     * Checks if key sequence matches history
     * @param code A sequence of key codes
     * @return true, if code matches history
     */
    public boolean equals(Integer[] code)
    {
        if (code.length > lastKeys.length)
        {
            return false;
        }

        // Start of the most recent code.length presses, e.g. n=5, head=2, length 3 gives offset 4,
        // reading slots 4, 0, 1.
        int offset = (head + lastKeys.length - code.length) % lastKeys.length;
        for (int i = 0; i < code.length; i++)
        {
            if (!code[i].equals(lastKeys[(offset + i) % lastKeys.length]))
            {
                return false;
            }
        }

        return true;
    }

    private Integer[] lastKeys;
    private int head;
}
