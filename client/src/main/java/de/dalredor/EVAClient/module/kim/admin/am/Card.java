/*
 * Holds one card's values as a bean. The getters and setters for type, holder, ctId, slotId and
 * handle carry Genson JsonProperty annotations keyed by the public constants. iccsn has plain
 * accessors without an annotation. toString renders the five annotated fields as labelled lines.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * ReST type representation of a card.
 */
public class Card
{
    public static final String TYPE = "type";
    public static final String HOLDER = "holder";
    public static final String CT_ID = "ctId";
    public static final String SLOT_ID = "slotId";
    public static final String HANDLE = "handle";

    private String type;
    private String holder;
    private String ctId;
    /**
     * A primitive int, so it reads as 0 until set.
     */
    private int slotId;
    private String handle;
    /**
     * Filled by ComfortSignature from the ninth field of its parsed card data; it is not part of
     * toString output.
     */
    private String iccsn;

    @JsonProperty(TYPE)
    public String getType()
    {
        return type;
    }

    @JsonProperty(TYPE)
    public void setType(String type)
    {
        this.type = type;
    }

    @JsonProperty(HOLDER)
    public String getHolder()
    {
        return holder;
    }

    @JsonProperty(HOLDER)
    public void setHolder(String holder)
    {
        this.holder = holder;
    }

    @JsonProperty(CT_ID)
    public String getCtId()
    {
        return ctId;
    }

    @JsonProperty(CT_ID)
    public void setCtId(String ctId)
    {
        this.ctId = ctId;
    }

    @JsonProperty(SLOT_ID)
    public int getSlotId()
    {
        return slotId;
    }

    @JsonProperty(SLOT_ID)
    public void setSlotId(int slotId)
    {
        this.slotId = slotId;
    }

    @JsonProperty(HANDLE)
    public String getHandle()
    {
        return handle;
    }

    @JsonProperty(HANDLE)
    public void setHandle(String handle)
    {
        this.handle = handle;
    }
    
    public String getIccsn()
	{
		return iccsn;
	}

	public void setIccsn(String iccsn)
	{
		this.iccsn = iccsn;
	}

	@Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // "%-8s" left-justifies each label in eight columns, so "type:" is padded with three
        // spaces and "holder:" with one, which lines the values up.
        sb.append(String.format("%-8s", "type:")).append(getType()).append("\n");
        sb.append(String.format("%-8s", "holder:")).append(getHolder()).append("\n");
        sb.append(String.format("%-8s", "ctId:")).append(getCtId()).append("\n");
        sb.append(String.format("%-8s", "slotId:")).append(getSlotId()).append("\n");
        sb.append(String.format("%-8s", "handle:")).append(getHandle()).append("\n");
        return sb.toString();
    }
}
