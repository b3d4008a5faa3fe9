package cn.com.pelrovio.projectk.act.memberselect;

import android.support.v4.app.Fragment;

import cn.com.pelrovio.projectk.domain.Person;

import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * 选择同事的一页：members中选中的成员即选择结果
 */
public abstract class SelectBaseFragment extends Fragment {

	protected ArrayList<SortModel> members = new ArrayList<SortModel>();

	public Collection<SortModel> getSelectDatas() {
		HashSet<SortModel> selected = new HashSet<SortModel>();
		for (SortModel member : members) {
			if (member.getIsSelected()) {
				selected.add(member);
			}
		}
		return selected;
	}

	protected static SortModel toMember(Person person) {
		SortModel member = new SortModel();
		member.setMember_id(String.valueOf(person.getMember_id()));
		member.setMember_name(person.getMember_name());
		member.setAvatar(person.getAvatar());
		return member;
	}
}
