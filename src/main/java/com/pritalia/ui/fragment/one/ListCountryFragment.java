/*
 * Lists the countries of the loaded One configuration in a RecyclerView. Tapping a row swaps this
 * fragment, in one_fragment_container, for a ListCenterFragment that receives the country code.
 */
package com.pritalia.ui.fragment.one;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritalia.R;
import com.pritalia.ui.fragment.common.URFragment;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.Country;

import java.util.List;

/**
 * Lists the countries of the One configuration; a tap opens ListCenterFragment for that country.
 */
public class ListCountryFragment extends URFragment {

    @Override
    protected void afterSetContentView() {
        RecyclerView recyclerView = getMainLayout().findViewById(R.id.rv_list_country);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The configuration is read as it is when the view is created; the list does not refresh
        // if it changes later.
        recyclerView.setAdapter(new CountryAdapter(ProxyClient.INSTANCE.getOneConfiguration().getData().getCountries()));
    }

    private void countryHasBeenSelected(Country country) {
        Bundle bundle = new Bundle();
        // The code travels under the "countrySelected" argument key, the same key that
        // SelectCenterWithGeolocFragment fills.
        bundle.putString("countrySelected", country.getCountryCode());
        ListCenterFragment listCenterFragment = new ListCenterFragment();
        listCenterFragment.setArguments(bundle);
        // The transaction is not added to the back stack, so Back does not return to this list.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.one_fragment_container, listCenterFragment)
                .commit();
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.fragment_list_country;
    }

    private class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Country> countries;

        CountryAdapter(List<Country> countries) {
            this.countries = countries;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_country, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the cell.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Country country = countries.get(position);
            ((TextView) holder.itemView.findViewById(R.id.country_name)).setText(country.getName());
            // The listener is set again on every bind, so a recycled cell always opens the country
            // it now shows.
            holder.itemView.setOnClickListener(v -> countryHasBeenSelected(country));
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }
    }
}
