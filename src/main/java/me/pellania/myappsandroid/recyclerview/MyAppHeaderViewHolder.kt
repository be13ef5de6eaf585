/*
 * Plain holder for the list's header row, which binds no data.
 */
package me.pellania.myappsandroid.recyclerview

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class MyAppHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
