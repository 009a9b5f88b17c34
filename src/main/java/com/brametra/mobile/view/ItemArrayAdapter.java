package com.brametra.mobile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adapter over the list given at construction, showing each item in a TextView from one layout.
 * Filtering goes through the nested ArrayFilter.
 */
public class ItemArrayAdapter<T> extends BaseAdapter implements Filterable{
	   /**
     * Contains the list of objects that represent the data of this
     * ArrayAdapter. The content of this list is referred to as "the array" in
     * the documentation.
     */
    private List<T> objects;

    /**
     * Lock used to modify the content of {@link #objects}. Any write operation
     * performed on the list should be synchronized on this lock. This lock is
     * also used by the filter (see {@link #getFilter()} to make a synchronized
     * copy of the original array of data.
     */
    private final Object lock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter.
     */
    private int resource;

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter in a drop down widget.
     */
    private int dropDownResource;

    /**
     * Set to true whenever {@link #notifyDataSetChanged()} is called.
     */
    private boolean dataChanged = true;

    /**
     * If the inflated resource is not a TextView, {@link #fieldId} is used to
     * find a TextView inside the inflated views hierarchy. This field must
     * contain the identifier that matches the one defined in the resource file.
     */
    private int fieldId = 0;

    /**
     * Source the filter copies from; while it is null the filter returns no results.
     */
    private ArrayList<T> originalValues;
    private ArrayFilter filter;
    private Context context;
    private LayoutInflater inflater;
    
    /**
     * The array is wrapped with Arrays.asList, so the list is fixed-size and backed by the
     * caller's array. Writes into that array show up here, and add or remove on the list throws. A
     * null array throws NullPointerException. The field id is 0, so the whole layout must be a
     * TextView.
     */
    public ItemArrayAdapter(Context context,int resourceId,T[] objects) {
        init(context, resourceId, 0, Arrays.asList(objects));
    }

	
	   /**
     * Inflates a view and optionally sets its text value from its source.
     * Without a field id the whole view is cast to a <code>TextView</code>; if the
     * item implements {@link CharSequence} it becomes the text, otherwise <code>null</code>
     * is returned. With a field id the item's string is set on that <code>TextView</code>,
     * which is then returned.
     * A failed cast is rethrown as an <code>IllegalStateException</code>.
     * 
     * @param position the position of the item within the list
     * @param convertView the optional view recycled from previous usage
     * @param parent the parent group of the view
     * @param resource the identifier of the layout to inflate
     * @return the view resource
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource)
    {
        View view;
        TextView text;

        try
        {
            // A recycled view is reused as is, so it must come from the same layout resource.
            if (convertView == null)
            	view = inflater.inflate(resource, parent, false);
            else
            	view = convertView;
            
            // With no field id the root view itself is cast. A non-TextView layout fails the cast
            // and ends in the IllegalStateException below.
            if(0 == fieldId)
            {
            	//  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            	T source = getItem(position);
            	if(source instanceof CharSequence)
            	{
            		text.setText((CharSequence) source);
            	}
            	else
            	{
            		view = null;
            	}
            }
            else
            {
            	//如果指定了TextField
            	text= (TextView) view.findViewById(fieldId);
            	// Only ClassCastException is converted below. A null item, or no view with
            	// fieldId, throws NullPointerException here instead.
            	text.setText(getItem(position).toString());
            	
            	view = text;
            }
            
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
            LogManager.error("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        return view;
    }
    
    /**
     * Initialize the adapter with the context, the ID of the layout file
     * containing a TextView to use when instantiating views, the layout ID
     * used when calling getDropDownView, and the text element within the
     * layout.
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param textViewResourceId The id of the TextView within the layout resource to be populated
     * @param objects The objects to represent in the ListView.
     */
    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        this.context = context;
        // The inflater is fetched once, so the context must be non-null.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Drop-down rows and normal rows use the same layout.
        this.resource  = this.dropDownResource = resource;
        this.objects = objects;
        fieldId = textViewResourceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    @Override
    public Filter getFilter() {
        // Created once on first request and reused after that.
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if the list content changes.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resource);
    }
    
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Set after the observers have been told.
        dataChanged = true;
    }
    

    
    
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // While originalValues is null the result is null. publishResults then takes the
            // invalidate branch.
            if (originalValues == null) {
                synchronized (lock) {
                    if (prefix != null && prefix.length() != 0) {
                        prefix.toString().toLowerCase(Locale.ENGLISH);
                    }
                	results = null;
                }
            } else {
                // Copied under the lock so the published list never shares storage with
                // originalValues.
                synchronized (lock) {
                    ArrayList<T> list = new ArrayList<T>(originalValues);
                    results.values = list;
                    results.count = list.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null or empty result invalidates the data set. Any count above 0 notifies a
            // change.
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
