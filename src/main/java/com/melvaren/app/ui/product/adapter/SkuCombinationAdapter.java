/*
 * Turns groups of SKU values into every combination that takes one value per group, and shows each
 * combination, joined with ";", as a row. buildCombinations runs once in the constructor, so the
 * rows stay fixed for the adapter's life.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.common.res.AppResources;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SkuCombinationAdapter extends RecyclerView.Adapter<SkuCombinationAdapter.CombinationViewHolder> {

    private LayoutInflater inflater;
    private List<String> combinations;

    public SkuCombinationAdapter(Context context, Map<String, List<SKUValue>> combinationMap) {
        inflater = LayoutInflater.from(context);
        combinations = buildCombinations(combinationMap);
    }

    /**
     * 按各规格取值逐位遍历，生成所有组合，组合内各值以";"分隔
     * @param skuValueMap
     * @return
     */
    private List<String> buildCombinations(Map<String, List<SKUValue>> skuValueMap) {
        // Groups are taken in the map's iteration order, which decides both the order of values
        // inside each combination and the order of the rows.
        Collection<List<SKUValue>> values = skuValueMap.values();
        List<List<SKUValue>> allChildValues = new ArrayList<>(values);

        // currentIndex works like an odometer: one counter per group, all starting at 0, with the
        // last group changing fastest. The map must not be empty, since group 0 is read on every
        // pass.
        List<Integer> currentIndex = new ArrayList<>();
        for(int i = 0; i < allChildValues.size(); i++){
            currentIndex.add(0);
        }
        List<String> result = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        while (true){
            stringBuilder.delete(0, stringBuilder.length());
            // The loop ends once the first counter passes the end of its group, so an empty first
            // group yields no combinations.
            if(currentIndex.get(0) >= allChildValues.get(0).size()){
                break;
            }
            boolean isFinish = false;
            int finishedPos = 1;
            // Finds the first later group whose counter has run past its end.
            for(; finishedPos < allChildValues.size(); finishedPos++){
                if(currentIndex.get(finishedPos) >= allChildValues.get(finishedPos).size()){
                    isFinish = true;
                    break;
                }
            }
            //说明遍历完了一轮，需要更新index数组，并且不添加
            if(isFinish) {
                //更新index列表：前一位进一，当前及之后各位清零
                currentIndex.set(finishedPos - 1, currentIndex.get(finishedPos - 1) + 1);
                // Trace with groups 红,蓝 and S,M: 0,0 gives 红;S and 0,1 gives 红;M. Then 0,2
                // overflows and carries to 1,0, giving 蓝;S and 蓝;M, and 2,0 ends the loop with
                // four rows. An empty later group overflows at once and keeps carrying until the
                // first counter ends the loop.
                for(int j = finishedPos; j < currentIndex.size(); j++){
                    currentIndex.set(j, 0);
                }
            }else{
                for (int i = 0; i < currentIndex.size(); i++){
                    int index = currentIndex.get(i);
                    List<SKUValue> typeValues = allChildValues.get(i);
                    String skuValue = typeValues.get(index).getSkuValue();
                    stringBuilder.append(skuValue).append(";");
                }
                // Drops the trailing ";".
                String combination = stringBuilder.substring(0, stringBuilder.length() - 1);
                result.add(combination);
                // Only the last counter advances here; any overflow is handled on the next pass.
                currentIndex.set(currentIndex.size() - 1, currentIndex.get(currentIndex.size() - 1) + 1);
            }
        }
        return result;
    }

    @Override
    public CombinationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_sku_choose_combiation, parent, false);
        return new CombinationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CombinationViewHolder holder, int position) {
        holder.nameView.setText(combinations.get(position));
    }

    @Override
    public int getItemCount() {
        return combinations.size();
    }

    public class CombinationViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        public CombinationViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(AppResources.IdRes2.combination_name_tv);
        }
    }
}
