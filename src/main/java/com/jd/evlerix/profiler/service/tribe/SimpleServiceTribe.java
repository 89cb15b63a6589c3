/*
 * Keeps an ordered list of distinct non-null members and treats the earliest one still present as
 * the chief. add appends a member and reads the chief again from the head of the list. remove
 * drops a member, and only when that member was the chief does it promote the new head, or clear
 * the chief when the list is empty.
 */
package com.jd.evlerix.profiler.service.tribe;

import java.util.ArrayList;
import java.util.List;

public class SimpleServiceTribe implements ServiceTribe {

    private Object chief;
    public static final class Factory implements ServiceTribeFactory {
        @Override
        public ServiceTribe build(Class type) {
            return new SimpleServiceTribe();
        }
    }

    private List<Object> members = new ArrayList<>();

    @Override
    public Object chief() {
        return chief;
    }

    @Override
    public List<Object> all() {
        // Returns the backing list itself rather than a copy.
        return members;
    }

    @Override
    public boolean add(Object member) {
        // contains uses equals, so an object equal to a present member is rejected and false is
        // returned.
        if(member == null || members.contains(member)){
            return false;
        }else{
            members.add(member);
            // Reading index 0 again after each add changes the chief only when the list was empty
            // before. For example, adding A and then B leaves A as chief.
            chief = members.get(0);
            return true;
        }
    }

    @Override
    public boolean remove(Object member) {
        if(member == null || !members.contains(member)){
            return false;
        }else{
            members.remove(member);
            if(member.equals(chief)){
                chief = members.isEmpty() ? null: members.get(0);
            }
            return true;
        }
    }
}
