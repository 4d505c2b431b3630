/*
 * Builds an SNMP object identifier as an int array, starting from another identifier, an int array
 * or dotted text. Each append copies the old and new numbers into a fresh array.
 */
package com.calvilin.snmpagent;

public class AXLSnmpObjectId implements AXLSnmpSyntax {

	private int identifiers[] = new int[0];
	/**
	 * Kept equal to identifiers.length by append, and toString walks this count.
	 */
	private int length = 0;

	AXLSnmpObjectId()
	{
	}

	public AXLSnmpObjectId(AXLSnmpObjectId source)
	{
		append(source.getIdentifiers());
	}

	public AXLSnmpObjectId(int[] source)
	{
		append(source);
	}

	public AXLSnmpObjectId(String source)
	{
		append(source);
	}

	public final void append(int[] source)
	{
		int[] newIdentifiers = new int[length + source.length];

		System.arraycopy(identifiers, 0, newIdentifiers, 0, length);
		System.arraycopy(source, 0, newIdentifiers, length, source.length);

		length = newIdentifiers.length;

		identifiers = newIdentifiers;
	}

	public final void append(String parameters)
	{
		if (parameters.length() == 0) return;

		// Splits on literal dots, so 1.3.6 gives the fields 1, 3 and 6, each appended in turn.
		String[] fields = parameters.split("\\.");
		if (fields.length == 0) return;

		int[] newElement = new int[1];

		for (int index = 0; index < fields.length; index++)
			try {
				newElement[0] = Integer.parseInt(fields[index]);

				append(newElement);
			}
			catch (NumberFormatException notNumberException) {
				// A non-numeric field stops parsing but keeps the numbers appended before it, so
				// 1.3.x.5 yields 1.3.
				return;
			}
	}

	public final Object getValue() {
		return identifiers;
	}

	public final int[] getIdentifiers() {
		return (int[]) getValue();
	}

	public final int getLength() {
		return identifiers.length;
	}

	public final int getSyntaxType() {
		return AXLSnmpSMI.SMI_OBJECTID;
	}

	public final String toString() {
		String result = "ObjectId: ";
		// Each number is followed by a dot, so 1.3.6 prints as ObjectId: 1.3.6. with a trailing
		// dot.
		for (int i = 0; i < length; i++) {
			result += identifiers[i] + ".";

		}
		return result;
	}
}
