/*
 * Binds ServiceModel items to one fixed layout with two floating action buttons. The view type
 * follows the usual subview-else-model rule, but createViewHolder always inflates the service
 * layout. Binding sets no content from the model. It only passes each button to bindClick with the
 * same model and position, so the listener tells the two apart by the view it gets.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.ServiceModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ServiceAdapter extends BinderAdapter.ItemBinder<ServiceModel, ServiceAdapter.ServiceViewHolder> {

    @Override
    public Class<ServiceModel> getModelClass() {
        return ServiceModel.class;
    }

    @Override
    public int getViewType(ServiceModel item, int position) {
        // -1 means unset. Because every type gets the same layout, the result only decides which
        // holders RecyclerView pools together.
        return item.getSubviewType() != -1 ? item.getSubviewType() : item.getViewType();
    }

    @Override
    public void bindViewHolder(ServiceModel model, ServiceViewHolder holder, int position) {
        bindClick(holder.simChargeButton, model, position);
        bindClick(holder.pooyeshButton, model, position);
    }

    @Override
    public ServiceViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ServiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_service, parent, false), viewType);
    }


    public static class ServiceViewHolder extends BinderAdapter.ItemViewHolder {

        public FloatingActionButton simChargeButton;
        public FloatingActionButton pooyeshButton;

        public ServiceViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            simChargeButton = itemView.findViewById(R.id.fab_simCharge);
            pooyeshButton = itemView.findViewById(R.id.fab_pooyesh);
        }
    }
}
