/*
 * Shows each student from a list as an expandable card in a RecyclerView, with a Pick/Drop button
 * and a tap-to-dial guardian number. onCreateViewHolder inflates the card and builds a MyHolder,
 * which wires its click targets once. onBindViewHolder passes the student at a position to
 * setData, which fills the text, loads a circle-cropped photo and styles the button from the
 * student's current location. The list is kept by reference, so its owner changes it and calls the
 * notify methods. onClick reads the list again by adapter position to dial, and reports button
 * taps to the StudentClickListener by index, leaving the status change to the listener.
 */
package com.brinozo.bus_driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brinozo.bus_driver.R;
import com.brinozo.bus_driver.model.Student;

import java.util.ArrayList;

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.MyHolder> {

    /**
     * The caller's own list, not a copy; the indices handed to the listener point into it.
     */
    private ArrayList<Student> dataList;
    private StudentClickListener studentClickListener;
    private Context context;

    /**
     * Receives the adapter position of a card whose action button was tapped, after that card's
     * spinner has been shown.
     */
    public interface StudentClickListener {
        void onStudentClick(int index);
    }

    public StudentAdapter(Context context, ArrayList<Student> dataList, StudentClickListener studentClickListener) {
        this.dataList = dataList;
        this.studentClickListener = studentClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public StudentAdapter.MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_bus_card, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {

        holder.setData(dataList.get(position));

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Inner, not static, so it can reach the adapter's context, list and listener.
     */
    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name, mother_name, father_name, father_contact, mother_contact;
        private TextView class_section, address;
        private ImageView image;
        private LinearLayout expandArea;
        private Button studentAction;
        private ProgressBar studentActionProgress;
        /**
         * Listeners are attached once per holder rather than per bind; onClick tells the three
         * targets apart by view id.
         */
        MyHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            class_section = itemView.findViewById(R.id.class_section);
            address = itemView.findViewById(R.id.Address);
            father_name = itemView.findViewById(R.id.father_name);
            mother_name = itemView.findViewById(R.id.mother_name);
            father_contact = itemView.findViewById(R.id.father_contact_no);
            mother_contact = itemView.findViewById(R.id.mother_contact_no);
            image = itemView.findViewById(R.id.image);
            expandArea = itemView.findViewById(R.id.expandArea);
            studentAction = itemView.findViewById(R.id.studentAction);
            studentActionProgress = itemView.findViewById(R.id.studentActionProgress);
            studentAction.setOnClickListener(this);
            itemView.findViewById(R.id.bus_card).setOnClickListener(this);
            itemView.findViewById(R.id.phone1).setOnClickListener(this);
        }

        public void setData(Student student) {
            name.setText(student.getName());
            Glide.with(context).load(student.getImage()).apply(RequestOptions.circleCropTransform()).into(this.image);
            class_section.setText(student.getClasss());
            address.setText(student.getAddress());
            father_name.setText(student.getGuardian().getName());
            father_contact.setText(student.getGuardian().getMobile_number());
            // Holders are recycled and the spinner is shown on tap, so every bind hides it again;
            // a rebind after a status change is what clears it.
            studentActionProgress.setVisibility(View.INVISIBLE);
            // A location of "BUS" gives a grey "Drop" button with the undo background; any other
            // value, for example "HOME", gives a "Pick" button. A null location throws here.
            boolean onBus = student.getCurrent_location().equals("BUS");
            studentAction.setTextColor(ContextCompat.getColor(context, onBus ? R.color.grey : R.color.splashTitle));
            studentAction.setBackgroundResource(onBus ? R.drawable.undo_button_background : R.drawable.picked_droped_bckgrnd);
            studentAction.setText(onBus ? "Drop" : "Pick");
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned while the item is being removed or laid out; the expand
            // toggle needs no position, but the other two cases do.
            int position = getAdapterPosition();
            switch (view.getId()) {
                case R.id.bus_card:
                    expandArea.setVisibility(expandArea.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                case R.id.phone1:
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call is
                    // placed without the user.
                    if (position != RecyclerView.NO_POSITION)
                        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dataList.get(position).getGuardian().getMobile_number(), null)));
                    break;
                case R.id.studentAction:
                    if (position != RecyclerView.NO_POSITION) {
                        // The spinner stays visible until this card is bound again.
                        studentActionProgress.setVisibility(View.VISIBLE);
                        studentClickListener.onStudentClick(position);
                    }
                    break;
            }
        }
    }
}
