/*
 * Builds, when the class loads, one static registry that maps record classes to the instances that
 * encode them. The registry also receives a second class map and the fallback
 * DefaultEncoder.INSTANCE, and all of these are handed to l0_2.
 */
package app.transport;

import androidx.appcompat.app.l0_2;

import app.records.AssertionEntry;
import app.records.BaseCommand;
import app.records.BgQueryEntry;
import app.records.CommandEntry;
import app.records.ResolvedStep;
import app.records.StepEntry;

import java.util.HashMap;

import protobuf.DefaultEncoder;

public abstract class ComponentRegistry {
  public static final l0_2 registry;

  static {
    // hashMap collects the class-to-instance pairs. hashMap1 is only ever removed from, so it
    // stays empty. Each key is put once here, and a repeated put would replace the earlier entry.
    HashMap hashMap = new HashMap<>();
    HashMap hashMap1 = new HashMap<>();
    hashMap.put(ComponentRegistry.class, BgQueryManager.INSTANCE);
    hashMap1.remove(ComponentRegistry.class);
    hashMap.put(BaseCommand.class, BaseCommandEncoder.INSTANCE);
    hashMap1.remove(BaseCommand.class);
    hashMap.put(ResolvedStep.class, ResolvedStepEncoder.INSTANCE);
    hashMap1.remove(ResolvedStep.class);
    hashMap.put(AssertionEntry.class, AssertionException.INSTANCE);
    hashMap1.remove(AssertionEntry.class);
    hashMap.put(StepEntry.class, StepEntryEncoder.INSTANCE);
    hashMap1.remove(StepEntry.class);
    hashMap.put(CommandEntry.class, CommandEntryEncoder.INSTANCE);
    hashMap1.remove(CommandEntry.class);
    hashMap.put(BgQueryEntry.class, BgQueryEntryEncoder.INSTANCE);
    hashMap1.remove(BgQueryEntry.class);
    registry = new l0_2(new HashMap(hashMap), new HashMap(hashMap1), DefaultEncoder.INSTANCE, 11, false);
  }
}
