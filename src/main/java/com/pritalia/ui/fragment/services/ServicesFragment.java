/*
 * Centre services screen. The list first shows a header row with the loyalty services from the
 * stored loyalty config. The service categories of the selected centre follow, once the proxy API
 * returns them. The request runs on the io scheduler and delivers on the main thread to the
 * adapter, which redraws. onDestroyView disposes the request.
 */
package com.pritalia.ui.fragment.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritalia.R;
import com.pritalia.datas.bean.Category;
import com.pritalia.datas.bean.Service;
import com.pritalia.helper.Logger;
import com.pritalia.helper.UBOneSharedPreferencesHelper;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.ui.common.viewholder.ServiceCategoryHeaderViewHolder;
import com.pritalia.ui.common.viewholder.ServiceCategoryViewHolder;
import com.pritalia.ui.fragment.common.URContainerFragment;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.CenterLoyaltyConfig;
import com.prinedor.proxyclient.model.remote.ServiceCategory;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The centre's services: the loyalty services head the list, then the proxy's service categories.
 */
public class ServicesFragment extends URContainerFragment {

    private static final Logger LOGGER = Logger.getLogger(ServicesFragment.class);

    private Disposable loading;

    @Override
    protected void afterSetContentView() {
        RecyclerView recyclerView = getMainLayout().findViewById(R.id.rv_services);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter starts with only the header, so the list shows the loyalty services before
        // the categories arrive.
        ServicesAdapter adapter = new ServicesAdapter(getLoyaltyCategory());
        recyclerView.setAdapter(adapter);

        // The adapter is updated on the main thread because RecyclerView changes must happen on
        // the UI thread. A failure only logs, and the list keeps the header alone.
        loading = ProxyClient.INSTANCE.getApiEndpoint()
                .getServiceCategories(UBOneSharedPreferencesHelper.getSelectedCenter().getPcCode())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setCategories, e -> LOGGER.e("Error while loading the services", e));
    }

    /**
     * The loyalty services of the centre as a category named by label_top_loyalty_services.
     */
    private Category getLoyaltyCategory() {
        List<Object> services = new ArrayList<>();
        CenterLoyaltyConfig loyaltyConfig = UBSharedPreferencesHelper.getConfigLP();
        // With no stored loyalty config, the header category still appears but holds an empty
        // service list.
        if (loyaltyConfig != null) {
            for (ServiceCategory.NestedService service : loyaltyConfig.getServices()) {
                services.add(new Service(service.getId(), service.getTitle(), service.getVisualOn(),
                        service.getVisualOff(), service.isFid()));
            }
        }
        // This uses Fragment's getString(int) resource lookup, unlike getTitle, which passes a
        // lexical key.
        return new Category(getString(R.string.label_top_loyalty_services), null, services);
    }

    @Override
    public void onDestroyView() {
        // Disposing stops the callback from touching the adapter after the view is gone.
        loading.dispose();
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return getString("screens_services_title");
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.fragment_services;
    }

    /**
     * Row 0 is the loyalty header, the following rows the service categories.
     */
    static class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;

        private static final int TYPE_CATEGORY = 1;

        private final Category loyaltyCategory;

        private List<ServiceCategory> categories = new ArrayList<>();

        ServicesAdapter(Category loyaltyCategory) {
            this.loyaltyCategory = loyaltyCategory;
        }

        void setCategories(List<ServiceCategory> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header, whatever the data, so there is always exactly one
            // header row.
            return position == 0 ? TYPE_HEADER : TYPE_CATEGORY;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Only the header inflates its layout here; category rows are built by the view
            // holder's own factory.
            if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_services_category, parent, false);
                return new ServiceCategoryHeaderViewHolder(view);
            }
            return ServiceCategoryViewHolder.Companion.create(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ServiceCategoryHeaderViewHolder) {
                ((ServiceCategoryHeaderViewHolder) holder).bind(loyaltyCategory);
            } else {
                ((ServiceCategoryViewHolder) holder).bind(categories.get(position - 1));
            }
        }

        @Override
        public int getItemCount() {
            // The header adds one row: with 3 categories there are 4 rows, and row 2 binds
            // categories.get(1) through the position - 1 offset.
            return 1 + categories.size();
        }
    }
}
