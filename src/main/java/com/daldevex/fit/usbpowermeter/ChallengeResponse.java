/*
 * Builds the unlock reply from a device challenge and the serial number stored statically by
 * SetSerialNo, which must run first and is shared by every caller; it needs at least 4 challenge
 * bytes and 7 serial bytes.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.Ref;

public class ChallengeResponse
{
    static byte[] serialNumber;

    public static byte[] BuildResponse(Ref<byte[]> challenge)
    {
        return CreateResponse( challenge.item );
    }

    private static byte[] CreateResponse( byte[] challenge )
    {
        byte[] unlock = new byte[4];
        System.arraycopy( challenge, 0, unlock, 0, 4);

        byte[] encrypted = new byte[7];
        // Pairs serial byte i-1 with challenge byte i%4, e.g. i=7 gives encrypted[0] = serial[6] ^
        // challenge[3], and the swap below then exchanges the first and last bytes.
        for (int i = 7; i > 0; i--)
        {
            byte calc = unlock[i % 4];
            encrypted[7 - i] = (byte)(serialNumber[i - 1] ^ calc);
        }

        int temp = encrypted[0];
        encrypted[0] = encrypted[6];
        encrypted[6] = (byte)temp;

        return encrypted;
    }

    /// <summary>
    /// Sets the SerialNumber variable to use during the challenge response.
    /// </summary>
    public static void SetSerialNo(byte[] serialNo)
    {
        serialNumber = serialNo;
    }
}
