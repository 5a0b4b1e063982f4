/*
 * Supplies fixed lists of module classes and package instances to the Expo module system. Both
 * lists live in a nested holder class, so they are built on first access through either getter.
 * After that, every call returns the same two list objects. The instance getter serves
 * ModuleListProvider, while the package list is reached statically.
 */
package expo.modules;

import menuitems.MenuItemsModule;

import appcore.AppCoreModule;
import appinfo.AppInfoModule;
import assets.AssetsModule;
import device.DeviceModule;
import device.DeviceStateModule;
import app.fileuri.FileModule;
import launcher.LauncherModule;
import launcherui.LauncherUiModule;
import linking.LinkingModule;
import menu.MenuModule;
import menuitems.MenuActionsModule;
import modulebase.BaseModule;
import packages.ExpoPackage;
import provider.ModuleListProvider;
import updates.UpdatesModule;
import expo.modules.adapters.react.ReactAdapterPackage;
import expo.modules.constants.ConstantsPackage;
import expo.modules.core.BasePackage;
import expo.modules.devlauncher.DevLauncherPackage;
import expo.modules.devmenu.DevMenuPackage;
import expo.modules.filesystem.FileSystemPackage;

import java.util.Arrays;
import java.util.List;

public class ExpoModulesProvider implements ModuleListProvider {

    @Override
    public List<Class<? extends BaseModule>> getModulesList() {

        // The unchecked cast holds only while every entry in moduleClasses is a BaseModule
        // subclass; a wrong entry would fail only when read.
        return (List<Class<? extends BaseModule>>)ModuleLists.moduleClasses;
    }

    public static List<ExpoPackage> getPackageList() {

        return (List<ExpoPackage>)ModuleLists.packages;
    }

    private static abstract class ModuleLists {
        /**
         * Arrays.asList gives a fixed-size list: entries can be replaced, but add or remove throws
         * UnsupportedOperationException. The six packages are built once and shared by every
         * caller.
         */
        static final List packages = Arrays.asList(new ExpoPackage[]{
                new ReactAdapterPackage(),
                new ConstantsPackage(),
                new BasePackage(),
                new DevLauncherPackage(),
                new DevMenuPackage(),
                new FileSystemPackage()
        });

        /**
         * Thirteen module types, held as classes rather than instances; callers see them in this
         * order.
         */
        static final List moduleClasses = Arrays.asList(new Class[]{
                AppCoreModule.class,
                AppInfoModule.class,
                LauncherModule.class,
                LauncherUiModule.class,
                MenuModule.class,
                MenuItemsModule.class,
                MenuActionsModule.class,
                FileModule.class,
                AssetsModule.class,
                DeviceModule.class,
                DeviceStateModule.class,
                LinkingModule.class,
                UpdatesModule.class
        });
    }
}
