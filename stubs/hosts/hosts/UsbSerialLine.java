package hosts;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device end of a USB CDC serial line, for device stand-ins plugged into
 * ShadowUsbSerialConnection: the host's bytes are split into CR- or LF-framed commands (trimmed,
 * blank ones skipped), and what the device writes waits here until the host's next bulk read.
 */
public abstract class UsbSerialLine extends OutputStream implements ShadowUsbSerialConnection.Port
{
    private final LinkedBlockingQueue<byte[]> _toHost = new LinkedBlockingQueue<byte[]>();
    private final StringBuilder _line = new StringBuilder();
    private byte[] _pending;
    private int _pendingPos;

    /** One command from the host, called on the host's writing thread. */
    protected abstract void onCommand(String cmd);

    /** Takes a byte of raw data the device expects instead of commands; false when it expects none. */
    protected boolean takeRaw(byte b)
    {
        return false;
    }

    @Override
    public synchronized void fromHost(byte[] data, int offset, int length)
    {
        for (int i = offset; i < offset + length; i++)
        {
            if (takeRaw(data[i]))
                continue;
            char c = (char) (data[i] & 0xFF);
            if (c == '\r' || c == '\n')
            {
                String cmd = _line.toString().trim();
                _line.setLength(0);
                if (!cmd.isEmpty())
                    onCommand(cmd);
            }
            else
                _line.append(c);
        }
    }

    @Override
    public int toHost(byte[] buf, int offset, int length, int timeoutMillis)
    {
        try
        {
            if (_pending == null)
            {
                _pending = _toHost.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                _pendingPos = 0;
                if (_pending == null)
                    return 0;
            }
            int n = Math.min(length, _pending.length - _pendingPos);
            System.arraycopy(_pending, _pendingPos, buf, offset, n);
            _pendingPos += n;
            if (_pendingPos == _pending.length)
                _pending = null;
            return n;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    @Override
    public void write(int b)
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        _toHost.add(Arrays.copyOfRange(b, off, off + len));
    }
}
