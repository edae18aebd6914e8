/*
 * Pairs a context string with a display description for a filter list; toString returns the
 * description. Equality and hashing use only the context, so two elements with the same context
 * but different descriptions are equal.
 */
package com.renretec.linkserver.web.eventlog;

public class FilterListElement
{
    private String context;
    private String description; 

    public FilterListElement(String context, String description)
    {
        this.context = context;
        this.description = description;
    }

    public String toString()
    {
        return description;
    }

    public String getContext()
    {
        return context;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof  FilterListElement))
           return false;
        FilterListElement fle = (FilterListElement) o;
        return context == null ? fle.context == null : context.equals(fle.context);
    }

    public int hashCode()
    {
        // Equal contexts give equal hashes, keeping this consistent with equals; a null context
        // hashes to 0.
        return context == null ? 0 : context.hashCode() << 2;
    }
}
