/*
 * Shows backed-up APK files in a RecyclerView. The constructor parses each file once through
 * PackageManager into an ApkInfo, and drops from the caller's list any file that does not parse.
 * Binding then reads only that cached info. Deletes remove the files from storage and from both
 * lists at once. A click on a row's overflow icon hands its position to the listener, and
 * updateApkInstallStatus changes the cached install flag afterwards.
 */
package com.tordarel.simpleappmanager.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordarel.simpleappmanager.R;
import com.tordarel.simpleappmanager.entities.ApkInfo;
import com.tordarel.simpleappmanager.helpers.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.AppHolder>{
    /**
     * data and ApkInfoList are kept in step: entry i of ApkInfoList describes file i of data, and
     * every add or remove below changes both at the same index. data is the caller's own list, so
     * removals here also change that list.
     */
    private List<File> data;
    private List<ApkInfo> ApkInfoList;
    private Context context;
    private PackageManager packageManager;
    private BackupAdapter.OnCardItemClickListener mListener;

    public String getAppName(int position){
        // Only the upper bound is checked, so a position at or past the end of ApkInfoList gives
        // null.
        if(position < ApkInfoList.size())
            return ApkInfoList.get(position).name;

        return null;
    }

    public String getPackage(int position)
    {
        if(position < ApkInfoList.size())
            return ApkInfoList.get(position).packageName;

        return null;
    }

    public BackupAdapter(Context context, List<File> objects, BackupAdapter.OnCardItemClickListener mListener) {
        this.context = context;
        this.data = objects;
        // loadApkInfo, called next, parses archives with this manager, so it must be set first.
        this.packageManager = context.getPackageManager();
        loadApkInfo();
        this.mListener = mListener;
    }

    public void deleteItem(int position) {
        // The file is deleted from storage, then the entry at the same index is removed from both
        // lists.
        this.data.get(position).delete();
        this.data.remove(position);
        this.ApkInfoList.remove(position);
        this.notifyDataSetChanged();
    }

    public void deleteAllItems() {
        for(File file : this.data){
            file.delete();
        }
        this.data.clear();
        this.ApkInfoList.clear();
        this.notifyDataSetChanged();
    }

    /** Reads label, icon, size and install status of an APK file, or null if it is no package. */
    private ApkInfo getApkInfo(File apk) {
        String filePath = apk.getPath();
        PackageInfo pi = packageManager.getPackageArchiveInfo(filePath, 0);
        // A partial or broken archive does not parse.
        if (pi == null) {
            return null;
        }

        // Point the application info at the archive so label and icon can be loaded from it.
        pi.applicationInfo.sourceDir = filePath;
        pi.applicationInfo.publicSourceDir = filePath;
        long size = apk.length();
        String name = (String) pi.applicationInfo.loadLabel(packageManager);
        Drawable icon = pi.applicationInfo.loadIcon(packageManager);
        String sizeStr;
        // Integer division truncates. 500,000 bytes gives 488 KB. 3,000,000 bytes is at least
        // 1,048,576, so it gives 2 MB.
        if(size < (1024 * 1024)){
            sizeStr = (size/1024) + " KB";
        }
        else{
            sizeStr = (size/(1024 * 1024)) + " MB";
        }

        // The result is checked against the packages installed at load time, and
        // updateApkInstallStatus can change it later.
        boolean isInstalled = AppManager.isAppExist(context.getPackageManager(), pi.packageName );

        ApkInfo info = new ApkInfo(icon, name, sizeStr, pi.packageName, isInstalled);

        return info;
    }

    private void loadApkInfo(){
        ApkInfoList = new ArrayList<>();
        // The loop iterates over a copy, so files can be removed from data inside it without a
        // ConcurrentModificationException.
        for(File file:new ArrayList<>(data)){
            ApkInfo info = getApkInfo(file);
            // A file that is no package is left out of both lists.
            if(info == null){
                data.remove(file);
            }else{
                ApkInfoList.add(info);
            }
        }
    }

    public File getItem(int position){
        return data.get(position);
    }

    @Override
    public BackupAdapter.AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.layout_apk_backup_activity, parent, false);

        return new BackupAdapter.AppHolder(row);
    }

    @Override
    public void onBindViewHolder(BackupAdapter.AppHolder holder, final int position) {
        // The row is filled from the cached ApkInfo, so the archive is not parsed again on each
        // bind.
        ApkInfo info = ApkInfoList.get(position);

        holder.title.setText(info.name);
        holder.image.setImageDrawable(info.icon);
        holder.tvSize.setText(info.size);

        if(info.isInstalled){
            holder.tvStatus.setText(R.string.installed);
        }else{
            holder.tvStatus.setText(R.string.not_installed);
        }

        // The listener is replaced on each bind, so a recycled holder reports the position it was
        // last bound to.
        holder.imgOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardItemOverflowClicked(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The info of the APK file at this path is read right away.
     */
    public void addItem(String path)
    {
        File file = new File(path);
        data.add(file);
        // The file and its info are appended to the end of both lists, so their indexes stay
        // aligned.
        ApkInfoList.add(getApkInfo(file));
        this.notifyDataSetChanged();
    }

    public void updateApkInstallStatus(String packageName, boolean status){
        for(ApkInfo info: ApkInfoList){
            // Every entry with this package is updated, as a package can have several backups.
            if(info.packageName.equals(packageName)){
                info.isInstalled = status;
            }
        }

        notifyDataSetChanged();
    }

    public static class AppHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView tvSize;
        ImageView imgOverflow;
        TextView tvStatus;
        public AppHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.imageView);
            title = (TextView) v.findViewById(R.id.title);
            tvSize = (TextView) v.findViewById(R.id.tvSize);
            tvStatus = (TextView) v.findViewById(R.id.tvStatus);
            imgOverflow = (ImageView) v.findViewById(R.id.imgOverflow);
        }
    }

    /**
     * Interface: OnCardItemClickListener
     * Click listener
     */
    public interface OnCardItemClickListener {
        /**
         * Called when the overflow icon in the Card is clicked.
         *
         * @param position Position of the clicked view.
         */
        public void onCardItemOverflowClicked(int position);
    }

}
