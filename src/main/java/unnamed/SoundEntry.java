package unnamed;

/**
 * One loaded sound for SoundManager: its type code and the raw bytes read from the pak. The MIME
 * type passed to Manager.createPlayer is taken from the data's own header, not from the type code.
 */
final class SoundEntry
{
	public int type;
	public byte[] data;

	public SoundEntry(int type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	/**
	 * One of the four types microemu's Manager.createPlayer plays, chosen by the magic bytes:
	 * "MThd" midi, "RIFF" wav, ".snd" au, "ID3" or an MPEG frame sync mp3. Null when the data
	 * matches none of them.
	 */
	public String getMimeType()
	{
		if (data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd')
		{
			return "audio/midi";
		}
		if (data.length >= 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
		{
			return "audio/x-wav";
		}
		if (data.length >= 4 && data[0] == '.' && data[1] == 's' && data[2] == 'n' && data[3] == 'd')
		{
			return "audio/basic";
		}
		if (data.length >= 3 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
		{
			return "audio/mpeg";
		}
		// MPEG audio frame sync: 11 set bits
		if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)
		{
			return "audio/mpeg";
		}
		return null;
	}
}
