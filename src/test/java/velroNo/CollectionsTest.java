/*
 * Exercises three collections through their public calls: an int-to-int map, a map that matches
 * keys by identity, and a growing object list. Each is checked after enough inserts to force
 * collisions or growth.
 */
package velroNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CollectionsTest {

   @Test
   public void intIntMapKeepsNonZeroValues() {
      IntIntMap map = new IntIntMap();
      map.putValue(-1, 7);
      map.putValue(3, 0);
      // Storing 0 over a held 7 leaves 7 in place, and a key given only 0 reads back 0.
      map.putValue(-1, 0);
      assertEquals(7, map.getValue(-1));
      assertEquals(0, map.getValue(3));
      map.putValue(-1, 8);
      assertEquals(8, map.getValue(-1));

      // Multiples of 50 share one of the 50 first buckets.
      for (int k = 0; k < 30; k++) map.putValue(k * 50, k + 1);
      for (int k = 0; k < 30; k++) assertEquals(k + 1, map.getValue(k * 50));
      // Key -1 keeps its value through the 30 colliding inserts.
      assertEquals(8, map.getValue(-1));
   }

   @Test
   public void identityObjectMapMatchesKeysByIdentity() {
      IdentityObjectMap map = new IdentityObjectMap();
      String a = new String("k");
      map.putValue(a, "a");
      // A second String with the same text is a distinct object, so the lookup misses.
      assertNull(map.getValue(new String("k")));
      assertEquals("{ k=a, }", map.toString());
      map.putValue(a, "b");
      assertEquals("b", map.getValue(a));

      // Equal strings share a hash code, so they all fall in one bucket.
      String[] colliding = new String[40];
      for (int i = 0; i < colliding.length; i++) map.putValue(colliding[i] = new String("k"), i);
      Object[] many = new Object[1200];
      // The 1200 fresh Objects are stored after the 40 equal strings and before any key is read
      // back.
      for (int i = 0; i < many.length; i++) map.putValue(many[i] = new Object(), i);
      for (int i = 0; i < colliding.length; i++) assertEquals(i, map.getValue(colliding[i]));
      for (int i = 0; i < many.length; i++) assertEquals(i, map.getValue(many[i]));
      assertEquals("b", map.getValue(a));
   }

   @Test
   public void objectListGrowsPastItsFirstSlots() {
      ObjectList list = new ObjectList();
      for (int i = 0; i < 25; i++) {
         Integer item = i;
         assertEquals(i, list.addItem(item));
         // addItem returns the slot index, and the public items array holds the very object added.
         assertSame(item, list.items[i]);
      }
      for (int i = 0; i < 25; i++) assertEquals(i, list.items[i]);
   }
}
